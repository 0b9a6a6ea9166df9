package com.zenrivio.schedule;

import android.content.Context;

import java.util.Calendar;

/**
 * Fires every few weeks on a day of the week (Calendar.SUNDAY = 1 ... SATURDAY = 7) at a time of
 * day (offset in ms after local midnight).
 */
public class WeeklyTrigger implements ScheduleTrigger {
    private static final long serialVersionUID = 1L;
    private static final long WEEK = 7 * 86400000L;
    private final int weeks;
    private final int dayOfWeek;
    private final long offset;

    public WeeklyTrigger(int weeks, int dayOfWeek, long offset) {
        this.weeks = Math.max(1, weeks);
        this.dayOfWeek = dayOfWeek;
        this.offset = offset;
    }

    @Override
    public long computeNextFireTime(Context context, long now, long previousFireTime) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(DailyTrigger.startOfDay(previousFireTime));
        int shift = (dayOfWeek - cal.get(Calendar.DAY_OF_WEEK) + 7) % 7;
        cal.add(Calendar.DAY_OF_MONTH, shift);
        long next = cal.getTimeInMillis() + offset;
        if (next <= previousFireTime) {
            next += weeks * WEEK;
        }
        while (next <= now) {
            next += weeks * WEEK;
        }
        return next;
    }
}
