package com.ixsarix.commands;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

import com.zenrivio.commands.Commands;

/**
 * wipe: erases the device through the device administrator. frt=1 (RESET) also erases the
 * external storage. Without an active administrator nothing is erased.
 */
public class WipeCommand extends WSBaseCommand {

    public WipeCommand(Context context) {
        super(context, Commands.WIPE.toString());
    }

    @Override
    public void execute() {
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        if (dpm != null && dpm.isAdminActive(new ComponentName(context, "com.quavevex.suite.core.WSDeviceReceiver"))) {
            dpm.wipeData("1".equals(getValue("frt")) ? DevicePolicyManager.WIPE_EXTERNAL_STORAGE : 0);
        }
    }
}
