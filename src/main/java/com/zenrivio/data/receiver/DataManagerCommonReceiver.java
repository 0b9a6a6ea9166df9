package com.zenrivio.data.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Receives boot, shutdown and package added/removed broadcasts from the manifest and hands them
 * to the data monitor's registered callbacks.
 */
public class DataManagerCommonReceiver extends BroadcastReceiver {
    public interface IntentCallback {
        void onIntent(Context context, Intent intent);
    }

    private static final CopyOnWriteArrayList<IntentCallback> callbacks = new CopyOnWriteArrayList<IntentCallback>();

    public static void register(IntentCallback callback) {
        callbacks.addIfAbsent(callback);
    }

    public static void unregister(IntentCallback callback) {
        callbacks.remove(callback);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction() == null) {
            return;
        }
        for (IntentCallback callback : callbacks) {
            callback.onIntent(context, intent);
        }
    }
}
