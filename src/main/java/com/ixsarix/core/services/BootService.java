package com.ixsarix.core.services;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.ixsarix.commands.CommandWrapper;
import com.ixsarix.dataStorage.AppConfigStore;
import com.ixsarix.utils.CommonPhoneUtils;

/**
 * The anti-theft start after a boot (BootJobService from Android O on): the lock in force before
 * the restart, or a lock on every restart when that is set, is applied again, and an activated
 * device checks in with the command server.
 */
public class BootService extends com.zenrivio.commandService.CommandServiceBase {

    @Override
    protected void handleRequest(Intent intent) {
        operationStart("BootService", "boot");
        onBoot(this);
        operationEnded("BootService", "boot");
    }

    static void onBoot(Context context) {
        AppConfigStore store = AppConfigStore.getInstance(context);
        if (!store.isActivated()) {
            return;
        }
        if (store.isLockOnRestart() || store.getStoredLockCommand().length() > 0) {
            CommandWrapper.lockPhoneWithStoredCommand(context, false, 0);
        }
        CommonPhoneUtils.startWSService(context);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
