package com.ixsarix.commands;

import android.content.Context;

import com.ixsarix.dataStorage.AppConfigStore;
import com.zenrivio.wsstorage.ConfigManager;

/**
 * Counts wrong PINs in text commands. After the configured number of wrong PINs, text commands
 * are refused for the configured lock duration; then the count starts again.
 */
public class PinLockoutManager {

    private static PinLockoutManager instance;
    private final Context context;

    private PinLockoutManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized PinLockoutManager getInstance(Context context) {
        if (instance == null) {
            instance = new PinLockoutManager(context);
        }
        return instance;
    }

    public synchronized boolean isLockedOut(String sender, Context ctx) {
        AppConfigStore store = AppConfigStore.getInstance(context);
        ConfigManager config = ConfigManager.getInstance(context);
        if (store.getPtcmdWrongAttempt() < config.getMaxPinAttempts()) {
            return false;
        }
        if (System.currentTimeMillis() - store.getPtCmdLastTimeDisable() < config.getLockDuration()) {
            return true;
        }
        resetFailedAttempts();
        return false;
    }

    public synchronized void registerFailedAttempt() {
        AppConfigStore store = AppConfigStore.getInstance(context);
        int attempts = store.getPtcmdWrongAttempt() + 1;
        store.licenseTypeName(attempts);
        if (attempts >= ConfigManager.getInstance(context).getMaxPinAttempts()) {
            store.setPtCmdLastTimeDisable(System.currentTimeMillis());
        }
    }

    public synchronized void resetFailedAttempts() {
        AppConfigStore.getInstance(context).licenseTypeName(0);
    }
}
