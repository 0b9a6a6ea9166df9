package com.ixsarix.commands;

import android.content.Context;

import com.ixsarix.utils.QuaveVexIntents;
import com.zenrivio.commands.Commands;

/** sk: takes a photo with the front camera (through the snapshot broadcast). */
public class MugshotCommand extends WSBaseCommand {

    public MugshotCommand(Context context) {
        super(context, Commands.SK.toString());
    }

    @Override
    public void execute() {
        context.sendBroadcast(QuaveVexIntents.SNAPSHOT_CLICK.getIntent(context));
    }
}
