package com.zenrivio.utils;

import java.util.Locale;

public class NumberFormatUtils {

    /** The number in decimal with leading zeros to at least digits digits, e.g. format(7, 3) is "007". */
    public static String format(long number, int digits) {
        return String.format(Locale.US, "%0" + digits + "d", number);
    }
}
