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
    private final UnlockEngagementHint unlockHint;

    private Collector(Context context) {
        this.context = context.getApplicationContext();
        // Each unlock (at most one in two hours) samples what the device is used for.
        unlockHint = new UnlockEngagementHint(this.context);
        unlockHint.addListener(new EngagementHintExecutor(this.context));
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
        unlockHint.initialize();
    }

    public void stop() {
        RemainTimeManager.getInstance(context).removeRemainTimeListener(this);
        unlockHint.release();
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
