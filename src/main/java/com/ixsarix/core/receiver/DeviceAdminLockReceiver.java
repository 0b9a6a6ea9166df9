package com.ixsarix.core.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixsarix.commands.CommandWrapper;

/**
 * Receives DEVICEADMIN_EXECUTE_LOCK, which WSDeviceReceiver sends when the app's device admin is turned off while
 * lock-on-disable is set: the device locks with the stored lock command, for reason 7 (device admin removed).
 */
public class DeviceAdminLockReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        CommandWrapper.lockPhoneWithStoredCommand(context.getApplicationContext(), true, 7);
    }
}
