package com.ixsarix.core;

import android.content.Context;

import com.ixsarix.utils.CommonPhoneUtils;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.command.Command;
import com.zenrivio.command.CommandManager;
import com.zenrivio.commands.Commands;

/**
 * The device's check-in with the command server: a DC command, whose reply carries the commands
 * waiting for the device, which then run. Unless forced, it is skipped while there is no network.
 */
public class HeartBeatTask {

    private final Context appContext;
    public boolean forceHeartBeat;

    public HeartBeatTask(Context context) {
        appContext = context.getApplicationContext();
    }

    public void execute() {
        if (!forceHeartBeat && !CommonPhoneUtils.isNetworkAvailable(appContext)) {
            Log2.debug("HeartBeatTask", "no network, heart beat skipped");
            return;
        }
        Command dc = CommandManager.getInstance(appContext).createCommand(Commands.DC.toString());
        CommandManager.getInstance(appContext).sendCommand(dc, null);
    }
}
