package com.ixsarix.utils;

import android.content.Context;
import android.text.format.DateFormat;
import android.text.format.DateUtils;

import java.util.Calendar;

/**
 * Time arithmetic and formatting of time stamps (milliseconds since the epoch).
 */
public final class TimeUtils {
    private static final long HOUR = 3600000L;
    private static final long DAY = 24 * HOUR;

    private TimeUtils() {
    }

    public static String getCurrentTimestamp() {
        return Long.toString(System.currentTimeMillis());
    }

    public static int getDaysSince(long time) {
        return (int) ((System.currentTimeMillis() - time) / DAY);
    }

    public static double getHoursSince(long time) {
        return (System.currentTimeMillis() - time) / (double) HOUR;
    }

    public static int daysBetween(long from, long to) {
        return (int) (Math.abs(to - from) / DAY);
    }

    /** The first time after from at the time of day "HH:mm". */
    public static long getNextRunTime(String timeOfDay, long from) {
        String[] parts = timeOfDay.split(":");
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(from);
        cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(parts[0].trim()));
        cal.set(Calendar.MINUTE, parts.length > 1 ? Integer.parseInt(parts[1].trim()) : 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        if (cal.getTimeInMillis() <= from) {
            cal.add(Calendar.DAY_OF_MONTH, 1);
        }
        return cal.getTimeInMillis();
    }

    public static String formatDate(Context context, long time) {
        return DateFormat.getDateFormat(context).format(time);
    }

    public static String formatTime(Context context, long time) {
        return DateFormat.getTimeFormat(context).format(time);
    }

    public static String formatDateTime(Context context, long time) {
        return formatDate(context, time) + " " + formatTime(context, time);
    }

    public static String formatTimestamp(Context context, long time) {
        return formatDateTime(context, time);
    }

    public static String formatScheduledTime(Context context, long time) {
        return formatDateTime(context, time);
    }

    public static String formatTriggerTime(Context context, long time) {
        return formatDateTime(context, time);
    }

    /** A relative text such as "5 minutes ago". */
    public static String getTimeText(Context context, long time) {
        return DateUtils.getRelativeTimeSpanString(time, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString();
    }
}
