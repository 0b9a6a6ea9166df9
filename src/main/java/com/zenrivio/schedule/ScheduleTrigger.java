package com.zenrivio.schedule;

import android.content.Context;

import java.io.Serializable;

/**
 * When a scheduled reminder fires next. Triggers are stored with their schedule, so they are
 * serializable.
 */
public interface ScheduleTrigger extends Serializable {
    /**
     * @param now the wall-clock time now (ms)
     * @param previousFireTime when the reminder last fired, or when it was set
     * @return the wall-clock time of the next firing, or Long.MAX_VALUE for none
     */
    long computeNextFireTime(Context context, long now, long previousFireTime);
}
