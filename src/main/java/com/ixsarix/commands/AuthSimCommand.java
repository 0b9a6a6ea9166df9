package com.ixsarix.commands;

import android.content.Context;

import com.zenrivio.commands.Commands;

/** authsim: reports the SIM in the phone to the server (il: no phone number, fa: ask for the number, s: no SIM). */
public class AuthSimCommand extends WSBaseCommand {
    public enum Keys { il, fa, s }

    public AuthSimCommand(Context context) {
        super(context, Commands.AUTHSIM.toString());
    }

    /** The texts to send when the command goes by text message. */
    public String[] getSmsMessages() {
        return getCommandStrings();
    }
}
