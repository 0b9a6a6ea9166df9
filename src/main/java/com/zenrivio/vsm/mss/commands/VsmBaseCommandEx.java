package com.zenrivio.vsm.mss.commands;

import android.content.Context;

import com.zenrivio.vsm.config.Settings2;

/**
 * A command to the server that can carry the on-access scan's status, "ost": 1 while the scan is
 * on, 0 while it is off.
 */
public abstract class VsmBaseCommandEx extends ContextCommand {
    public enum Keys {
        ost
    }

    public VsmBaseCommandEx(Context context, String name) {
        super(context, name);
    }

    /** Puts the on-access scan's status in the command. */
    protected void fillStatus(Context context) {
        sendIntParam(Keys.ost, Settings2.getInstance(context).getBoolean("SETTINGS", "OasSwitch", true) ? 1 : 0);
    }

    /** Called once the command has been handled. */
    public abstract void onFinish();
}
