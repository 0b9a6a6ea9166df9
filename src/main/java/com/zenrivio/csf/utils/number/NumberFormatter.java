package com.zenrivio.csf.utils.number;

import android.telephony.PhoneNumberUtils;

import java.util.Locale;

/**
 * Formats a phone number for display in the filter's lists.
 */
public final class NumberFormatter {
    private NumberFormatter() {
    }

    /**
     * The number in the format of the device's country; a number that cannot be formatted, such
     * as one with a '*' mask, is returned as it is.
     */
    public static CharSequence format(String number) {
        if (number == null) {
            return "";
        }
        String formatted = PhoneNumberUtils.formatNumber(number, Locale.getDefault().getCountry());
        return formatted != null ? formatted : number;
    }
}
