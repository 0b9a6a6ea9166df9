package com.zenrivio.remaintimelib.battery;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the reading taken at the last change of plug state, so that the drain since the charger
 * was removed can be measured.
 */
public class BatteryRecorder {
    private static final String PREFS = "remaintime";
    private static BatteryRecorder instance;
    private final Context context;
    private final SharedPreferences prefs;

    private BatteryRecorder(Context context) {
        this.context = context.getApplicationContext();
        prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static synchronized BatteryRecorder getInstance(Context context) {
        // One instance per application: a new application (a new test) gets its own.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new BatteryRecorder(context);
        }
        return instance;
    }

    public void record(BatteryInfo info) {
        prefs.edit().putInt("plugged", info.getPlugged()).putInt("percent", info.getPercent())
                .putLong("time", info.getTime()).apply();
    }

    /** The reading of the last plug change, or null when none was recorded. */
    public BatteryInfo getLastRecord() {
        if (!prefs.contains("time")) {
            return null;
        }
        BatteryInfo info = new BatteryInfo();
        info.setPlugged(prefs.getInt("plugged", 0));
        info.setLevel(prefs.getInt("percent", 0));
        info.setScale(100);
        info.setTime(prefs.getLong("time", 0L));
        return info;
    }
}
