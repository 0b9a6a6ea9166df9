package com.zenrivio.stats.core;

import android.content.Context;

import com.zenrivio.batteryadvisor.rank.apps.RankStats;
import com.zenrivio.remaintimelib.RemainTimeManager;
import com.zenrivio.remaintimelib.listener.RemainTimeListener;

/**
 * The battery statistics: while enabled, each measured remaining time gives the device's drain
 * rate (percent per hour), kept in RankStats as "device_drain_rate" for the hog ranking.
 */
public class Stats implements RemainTimeListener {
    private static Stats instance;
    private final Context context;

    private Stats(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized Stats getInstance(Context context) {
        // One instance per application: a new application (a new test) gets its own.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new Stats(context);
        }
        return instance;
    }

    public void enable() {
        RemainTimeManager.getInstance(context).addRemainTimeListener(this);
    }

    public void disable() {
        RemainTimeManager.getInstance(context).removeRemainTimeListener(this);
    }

    @Override
    public void onTimeEstimated(long remainTime, int mode) {
    }

    @Override
    public void onTimeChanged(long remainTime, int mode) {
        if (remainTime > 0) {
            RankStats.putFloat(context, "device_drain_rate",
                    RemainTimeManager.getInstance(context).getRemainingPercent() * 3600000f / remainTime);
        }
    }
}
