package com.zenrivio.vsm.sdk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Receives media mount and unmount broadcasts and hands them to the listeners.
 */
public class SdcardBroadcastReceiver extends BroadcastReceiver {
    private static final List<OnSdcardEventListener> listeners =
            new CopyOnWriteArrayList<OnSdcardEventListener>();

    public interface OnSdcardEventListener {
        void onSdcardEvent(Context context, Intent intent);
    }

    public static void registerListener(OnSdcardEventListener listener) {
        listeners.add(listener);
    }

    public static void unregisterListener(OnSdcardEventListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        for (OnSdcardEventListener l : listeners) {
            l.onSdcardEvent(context, intent);
        }
    }
}
