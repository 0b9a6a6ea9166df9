package com.zenrivio.vsm.sdk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Receives BOOT_COMPLETED: remembers that the device booted and tells the listeners.
 */
public class BootupBroadcastReceiver extends BroadcastReceiver {
    private static final List<OnBootUpListener> listeners = new CopyOnWriteArrayList<OnBootUpListener>();
    private static volatile boolean bootCompleted = false;

    public interface OnBootUpListener {
        void onBootUp(Context context, Intent intent);
    }

    public static void registerListener(OnBootUpListener listener) {
        listeners.add(listener);
    }

    public static void unregisterListener(OnBootUpListener listener) {
        listeners.remove(listener);
    }

    /**
     * True once the device booted, until resetBootCompleted.
     */
    public static boolean isBootCompleted() {
        return bootCompleted;
    }

    public static void resetBootCompleted() {
        bootCompleted = false;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            bootCompleted = true;
            for (OnBootUpListener l : listeners) {
                l.onBootUp(context, intent);
            }
        }
    }
}
