package com.ixsarix.commands;

import android.content.Context;

import com.zenrivio.commands.Commands;

/** uu: sends the user's details (buddies, SIM, PIN, e-mail...) to the server. */
public class UserUpdateCommand extends WSBaseCommand {
    public enum Keys { mp, csp_id, smsc }

    /** How the server took the user's e-mail address. */
    public enum UserUpdateError { None, InvalidEmail, DuplicateEmail }

    /** Whether the app was activated when the command was made. */
    public static boolean activated;

    public UserUpdateCommand(Context context) {
        super(context, Commands.UU.toString());
    }
}
