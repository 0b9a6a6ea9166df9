package com.zenrivio.cloudscan.mc20;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.util.Locale;

/**
 * The device's country: the SIM's, else the network's, else the locale's.
 */
final class CountryCodeProvider {
    static String getCountryCode(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String code = (tm == null) ? null : tm.getSimCountryIso();
        if ((code == null || code.isEmpty()) && tm != null) {
            code = tm.getNetworkCountryIso();
        }
        if (code == null || code.isEmpty()) {
            code = Locale.getDefault().getCountry();
        }
        return code.toUpperCase(Locale.US);
    }
}
