package com.zenrivio.csf.core.phone;

import android.content.Context;
import android.telephony.PhoneNumberUtils;

/**
 * Turns a number into the key the lists index it by: its dialable digits, and of a longer number
 * only the last seven, so a number matches with or without its country or area prefix.
 */
public class PhoneNumberConverter {
    private static final int MIN_MATCH = 7;

    public PhoneNumberConverter(Context context) {
    }

    public String convert(String number) {
        if (number == null) {
            return "";
        }
        String digits = PhoneNumberUtils.stripSeparators(number);
        return digits.length() > MIN_MATCH ? digits.substring(digits.length() - MIN_MATCH) : digits;
    }
}
