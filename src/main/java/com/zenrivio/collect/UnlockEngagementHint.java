package com.zenrivio.collect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;

import com.zenrivio.android.settings.EditableStorage;
import com.zenrivio.android.settings.StorageManagerDelegate;

/**
 * Notifies listeners on each ACTION_USER_PRESENT broadcast, which is sent when the user unlocks
 * the device.
 */
public class UnlockEngagementHint extends BundleCollector {
    private BroadcastReceiver unlockReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String intentAction = intent.getAction();
                if (!TextUtils.isEmpty(intentAction) && intentAction.equals(Intent.ACTION_USER_PRESENT)) {
                    notifyListeners(null);
                }
            }
        }
    };
    /**
     * The default is two hours, which is 7,200,000 ms.
     */
    private long timeoutMillis = 2 * 60 * 60 * 1000;

    public UnlockEngagementHint(Context context) {
        super(context);
    }

    /**
     * Exceptions are swallowed, so release does not fail even when the receiver was never
     * registered.
     */
    @Override
    protected void release() {
        try {
            appContext.unregisterReceiver(unlockReceiver);
        } catch (Exception e) {
        }
    }

    @Override
    protected void initialize() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_USER_PRESENT);
        try {
            appContext.registerReceiver(unlockReceiver, filter);
        } catch (Exception e) {
        }
    }

    /**
     * Sets the timeout
     */
    public void setTimeoutMillis(long timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
    }

    @Override
    public boolean shouldCollect(Bundle bundle) {
        StorageManagerDelegate storageMgr = new StorageManagerDelegate(
                appContext);
        EditableStorage mStorage = (EditableStorage) storageMgr
                .getStorage("ba.cloud.collect");
        // A value of -1 means no time has been stored yet. Collection is allowed at most once per
        // timeout, and the time is stored when it is allowed. With 1,000,000 stored and the
        // default timeout, the next true comes after 8,200,000.
        long storedTime = mStorage.getLong("unlock_time", -1L);
        long currentTime = System.currentTimeMillis();
        // If the clock moves back, the difference is negative, so this stays false until the clock
        // passes the stored time plus the timeout.
        boolean stale = currentTime - storedTime > timeoutMillis;
        if (stale || storedTime == -1L) {
            mStorage.getEditor().putLong("unlock_time", currentTime)
                    .apply();
            return true;
        }
        return false;
    }

}
