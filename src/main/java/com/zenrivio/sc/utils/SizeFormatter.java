package com.zenrivio.sc.utils;

import android.content.Context;

import java.util.Locale;

/**
 * Formats a byte count in the largest unit that keeps it at least 1, with the given decimals.
 */
public final class SizeFormatter {
    private static final String[] UNITS = {"B", "KB", "MB", "GB", "TB"};

    private SizeFormatter() {
    }

    public static String format(Context context, long bytes, int decimals) {
        double value = bytes;
        int unit = 0;
        while (value >= 1024 && unit < UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        Locale locale = context.getResources().getConfiguration().getLocales().get(0);
        return String.format(locale, "%." + (unit == 0 ? 0 : decimals) + "f %s", value, UNITS[unit]);
    }
}
