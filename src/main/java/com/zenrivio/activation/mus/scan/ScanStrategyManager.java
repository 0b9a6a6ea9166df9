package com.zenrivio.activation.mus.scan;

import android.content.Context;

/**
 * The scan strategy that account linking turns on once the endpoint is known (on-access scan with
 * the account's double blocking); it is kept across restarts.
 */
public final class ScanStrategyManager {
    private static ScanStrategyManager instance;
    private final Context context;

    private ScanStrategyManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized ScanStrategyManager getInstance(Context context) {
        if (instance == null) {
            instance = new ScanStrategyManager(context);
        }
        return instance;
    }

    public void enable() {
        context.getSharedPreferences("mus_scan_strategy", Context.MODE_PRIVATE).edit().putBoolean("enabled", true).apply();
    }

    public boolean isEnabled() {
        return context.getSharedPreferences("mus_scan_strategy", Context.MODE_PRIVATE).getBoolean("enabled", false);
    }
}
