package com.ixsarix.commands;

import android.content.Context;

import com.zenrivio.commands.Commands;

/** fd: tells the server that the device was found (unlocked after a find-device lock). */
public class FindDeviceCommand extends WSBaseCommand {

    public FindDeviceCommand(Context context) {
        super(context, Commands.FD.toString());
    }
}
