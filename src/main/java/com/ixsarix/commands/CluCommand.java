package com.ixsarix.commands;

import android.content.Context;

import com.zenrivio.commands.Commands;

/** clu: tells the server the client's version (ver) and whether a SIM is in (m). */
public class CluCommand extends WSBaseCommand {
    public enum Keys { m, ver }

    public CluCommand(Context context) {
        super(context, Commands.CLU.toString());
    }
}
