package com.zenrivio.batteryadvisor.optimize;

import android.content.Context;

import com.zenrivio.batteryadvisor.extend.BatteryExtendManager;
import com.zenrivio.batteryadvisor.storage.BaConfig;

/**
 * Records the time of the last one-tap optimize as the last manual extend.
 */
public class OptimizeRecorder {
    private static OptimizeRecorder instance;
    private final Context context;
    private long lastOptimizeTime;

    private OptimizeRecorder(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized OptimizeRecorder getInstance(Context context) {
        // One instance per application: a new application (a new test) gets its own.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new OptimizeRecorder(context);
        }
        return instance;
    }

    public void setLastOptimizeTime(long time) {
        lastOptimizeTime = time;
    }

    /** Stores the time and tells the extend listeners. */
    public void update() {
        BaConfig.setLong(context, "last extend manual", lastOptimizeTime);
        BatteryExtendManager.getInstance(context).notifyManualExtend();
    }
}
