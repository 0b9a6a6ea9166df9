package com.zenrivio.batteryadvisor.extend;

import android.content.Context;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells its listeners when the user extended the battery time by hand (one-tap optimize).
 */
public class BatteryExtendManager {
    public interface ExtendListener {
        void onManualExtend();
    }

    private static BatteryExtendManager instance;
    private final CopyOnWriteArrayList<ExtendListener> listeners = new CopyOnWriteArrayList<ExtendListener>();

    public static synchronized BatteryExtendManager getInstance(Context context) {
        if (instance == null) {
            instance = new BatteryExtendManager();
        }
        return instance;
    }

    public void addListener(ExtendListener l) {
        listeners.addIfAbsent(l);
    }

    public void removeListener(ExtendListener l) {
        listeners.remove(l);
    }

    public void notifyManualExtend() {
        for (ExtendListener l : listeners) {
            l.onManualExtend();
        }
    }
}
