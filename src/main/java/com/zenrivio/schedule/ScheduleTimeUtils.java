package com.zenrivio.schedule;

/**
 * Times of day in seconds.
 */
public final class ScheduleTimeUtils {
    private static final int DAY = 24 * 60 * 60;

    /**
     * The time as a time of day: within [0, one day).
     */
    public static int toStrictTime(int seconds) {
        return ((seconds % DAY) + DAY) % DAY;
    }
}
