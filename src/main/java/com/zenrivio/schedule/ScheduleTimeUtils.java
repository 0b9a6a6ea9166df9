package com.zenrivio.schedule;

import java.util.Random;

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

    /**
     * A start time of day in seconds: startHour plus a random part of randomRange hours, so that
     * devices spread their calls to a server.
     */
    public static int getStartOffset(int startHour, int randomRange) {
        int spread = randomRange > 0 ? new Random().nextInt(randomRange * 3600) : 0;
        return toStrictTime(startHour * 3600 + spread);
    }

    /** A random day of the week (Calendar.SUNDAY = 1 ... SATURDAY = 7). */
    public static int getStartDay() {
        return 1 + new Random().nextInt(7);
    }
}
