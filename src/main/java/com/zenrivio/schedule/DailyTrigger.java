package com.zenrivio.schedule;

import android.content.Context;

import java.util.Calendar;

/**
 * Fires every few days at a time of day (offset in ms after local midnight).
 */
public class DailyTrigger implements ScheduleTrigger {
    private static final long serialVersionUID = 1L;
    private static final long DAY = 86400000L;
    private final int days;
    private final long offset;

    public DailyTrigger(int days, long offset) {
        this.days = Math.max(1, days);
        this.offset = offset;
    }

    public DailyTrigger(int days, int hour, int minute, int second) {
        this(days, ((hour * 60L + minute) * 60L + second) * 1000L);
    }

    static long startOfDay(long time) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    /** The first time of day at least days days after the previous firing's day, and after now. */
    @Override
    public long computeNextFireTime(Context context, long now, long previousFireTime) {
        long next = startOfDay(previousFireTime) + offset;
        if (next <= previousFireTime) {
            next += days * DAY;
        }
        while (next <= now) {
            next += days * DAY;
        }
        return next;
    }
}
