package com.zenrivio.collect;

import android.content.Context;

import com.zenrivio.remaintimelib.RemainTimeManager;
import com.zenrivio.remaintimelib.listener.RemainTimeListener;

/**
 * While started, keeps each drain rate measured by the remaining-time estimate in UsageStore,
 * for the battery cloud report.
 */
public class Collector implements RemainTimeListener {
    private static Collector instance;
    private final Context context;

    private Collector(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized Collector getInstance(Context context) {
        // One instance per application: a new application (a new test) gets its own.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new Collector(context);
        }
        return instance;
    }

    public void start() {
        RemainTimeManager.getInstance(context).addRemainTimeListener(this);
    }

    public void stop() {
        RemainTimeManager.getInstance(context).removeRemainTimeListener(this);
    }

    @Override
    public void onTimeEstimated(long remainTime, int mode) {
    }

    @Override
    public void onTimeChanged(long remainTime, int mode) {
        if (remainTime > 0) {
            float rate = RemainTimeManager.getInstance(context).getRemainingPercent() * 3600000f / remainTime;
            new UsageStore(context).getEditor().putFloat("drain_rate", rate).commit();
        }
    }
}
