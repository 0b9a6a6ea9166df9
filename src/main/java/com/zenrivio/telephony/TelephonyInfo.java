package com.zenrivio.telephony;

import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * The telephony values by key: "sim_op_conuntry" and "net_op_conuntry" (the SIM's and the
 * network's country, ISO code), empty when the device does not tell.
 */
public final class TelephonyInfo {
    private TelephonyInfo() {
    }

    public static String getValue(Context context, String key) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String value = null;
        if (tm != null) {
            if ("sim_op_conuntry".equals(key)) {
                value = tm.getSimCountryIso();
            } else if ("net_op_conuntry".equals(key)) {
                value = tm.getNetworkCountryIso();
            }
        }
        return value != null ? value : "";
    }
}
