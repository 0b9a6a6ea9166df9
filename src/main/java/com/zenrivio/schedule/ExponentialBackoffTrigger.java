package com.zenrivio.schedule;

import android.content.Context;

/**
 * Fires after an interval that grows by a factor on each {@link #advance()}, up to a maximum.
 */
public class ExponentialBackoffTrigger implements ScheduleTrigger {
    private static final long serialVersionUID = 1L;
    private final double multiplier;
    private final long maxInterval;
    private long interval;

    public ExponentialBackoffTrigger(long initialInterval, double multiplier, long maxInterval) {
        this.interval = initialInterval;
        this.multiplier = multiplier;
        this.maxInterval = maxInterval;
    }

    public void advance() {
        interval = Math.min(maxInterval, (long) (interval * multiplier));
    }

    public long getInterval() {
        return interval;
    }

    @Override
    public long computeNextFireTime(Context context, long now, long previousFireTime) {
        return previousFireTime + interval;
    }
}
