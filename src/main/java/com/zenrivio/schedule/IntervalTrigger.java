package com.zenrivio.schedule;

import android.content.Context;

/**
 * Fires every interval (ms) after the previous firing.
 */
public class IntervalTrigger implements ScheduleTrigger {
    private static final long serialVersionUID = 1L;
    private final long interval;

    public IntervalTrigger(long interval) {
        this.interval = interval;
    }

    @Override
    public long computeNextFireTime(Context context, long now, long previousFireTime) {
        return previousFireTime + interval;
    }

    @Override
    public String toString() {
        return "IntervalTrigger { " + interval + " }";
    }
}
