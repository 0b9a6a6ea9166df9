package com.ixsarix.commands;

import android.content.Context;

import com.zenrivio.commands.Commands;

/** sq: asks the server for the account and subscription state. */
public class StateQueryCommand extends WSBaseCommand {
    public enum Keys { rpk, gs }

    public StateQueryCommand(Context context) {
        super(context, Commands.SQ.toString());
    }
}
