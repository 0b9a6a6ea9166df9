package com.ixsarix.commands;

import android.content.Context;

import com.zenrivio.commands.Commands;

/** upgrade: tells the server that the app was upgraded. */
public class UpgradeCommand extends WSBaseCommand {
    /** Whether the app was activated when the command was made. */
    public static boolean activated;

    public UpgradeCommand(Context context) {
        super(context, Commands.UPGRADE.toString());
    }
}
