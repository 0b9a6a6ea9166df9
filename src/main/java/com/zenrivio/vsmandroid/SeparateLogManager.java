package com.zenrivio.vsmandroid;

import android.content.Context;

import com.zenrivio.android.diagnostics.Log2;

/**
 * The separate scan log, turned on by the setting SETTINGS/SeparateLog: once started, the virus
 * scan's debug messages are written to the log.
 */
public class SeparateLogManager {
    private static SeparateLogManager instance;
    private boolean started;

    public static synchronized SeparateLogManager getInstance(Context context) {
        if (instance == null) {
            instance = new SeparateLogManager();
        }
        return instance;
    }

    public synchronized void start() {
        if (!started) {
            started = true;
            Log2.debug("SeparateLogManager", "separate log started");
        }
    }
}
