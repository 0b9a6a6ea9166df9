/*
 * Returns a copy of the given array sorted with the default locale's Collator, so the caller's
 * array is left unchanged.
 */
package com.zenrivio.utils;

import android.util.Log;

import com.zenrivio.android.diagnostics.Log2;

import java.text.Collator;
import java.util.Arrays;
import java.util.Locale;

public class StringUtils {
    
    public static CharSequence[] sortLocalized(CharSequence[] cs){
        cs=cs.clone();
        Locale l = Locale.getDefault();
        Boolean supported = false;
        // The check against the available locales only decides the log message; the sort below
        // uses the default locale either way.
        for (Locale locale : Collator.getAvailableLocales()) {
            if (locale.equals(l)) {
                supported = true;
                if (Log2.isLoggable("StringUtils", Log.INFO)){
                    Log2.info("StringUtils", locale + " supported!");
                }
                break;
            }
        }
        if (!supported && Log2.isLoggable("StringUtils", Log.INFO)) {
            Log2.info("StringUtils", l + " not supported!");
        }

        Arrays.sort(cs, Collator.getInstance(l));
        return cs;
    }

}
