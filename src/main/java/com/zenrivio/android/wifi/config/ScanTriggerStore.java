package com.zenrivio.android.wifi.config;

import android.content.Context;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Remembers that this app asked for a Wi-Fi scan, so that the scan-results broadcast it causes is
 * taken as a trigger once.
 */
public class ScanTriggerStore {
    private static ScanTriggerStore instance;
    private final AtomicBoolean triggered = new AtomicBoolean(false);

    public static synchronized ScanTriggerStore getInstance(Context context) {
        if (instance == null) {
            instance = new ScanTriggerStore();
        }
        return instance;
    }

    public void setScanTriggered() {
        triggered.set(true);
    }

    /**
     * True once after each setScanTriggered.
     */
    public boolean consumeScanTriggered() {
        return triggered.getAndSet(false);
    }
}
