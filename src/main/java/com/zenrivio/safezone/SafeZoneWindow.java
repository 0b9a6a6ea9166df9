/*
 * Daily time window kept as a start and a length, both in seconds since midnight; an end before
 * the start wraps past midnight.
 */
package com.zenrivio.safezone;

final class SafeZoneWindow {
    private long startSeconds;
    private long durationSeconds;

    public SafeZoneWindow(long start, long end) {
        startSeconds = start;

        long day = 24 * 3600;

        if (start <= end) {
            durationSeconds = end - start;
        } else {
            // Wrapping case: 21:00 to 04:00 is 75600 to 14400, giving 86400 - 75600 + 14400 =
            // 25200 seconds.
            durationSeconds = day - start + end;
        }
    }

    public long getDuration() {
        return durationSeconds;
    }

    public boolean contains(long seconds) {
        long ss = -1, duration = 0;
        boolean ret = false;
        long day = 24 * 3600;

        ss = startSeconds;
        duration = durationSeconds;

        // Bounds are inclusive; a time before the start is measured forward across midnight.
        if (seconds >= ss) {
            ret = (seconds - ss) <= duration;
        } else {
            ret = day - ss + seconds <= duration;
        }

        return ret;
    }

    @Override
    public String toString() {
        return String.format("%d:%d", startSeconds, durationSeconds);
    }
}
