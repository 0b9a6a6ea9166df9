package com.zenrivio.vsm.sdk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Receives package added and removed broadcasts and hands them to the listeners.
 */
public class PackageBroadcastReceiver extends BroadcastReceiver {
    private static final List<OnPackageEventListener> listeners =
            new CopyOnWriteArrayList<OnPackageEventListener>();

    public interface OnPackageEventListener {
        void onPackageEvent(Context context, Intent intent);
    }

    public static void registerListener(OnPackageEventListener listener) {
        listeners.add(listener);
    }

    public static void unregisterListener(OnPackageEventListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        for (OnPackageEventListener l : listeners) {
            l.onPackageEvent(context, intent);
        }
    }
}
