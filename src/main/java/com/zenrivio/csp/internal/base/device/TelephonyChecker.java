/*
 * Reports whether the device can use telephony, treating the emulator model names as always
 * capable and asking `PackageManager` otherwise.
 */
package com.zenrivio.csp.internal.base.device;

import android.content.Context;
import android.content.pm.PackageManager;

public class TelephonyChecker {

    public static boolean hasTelephony(Context con) {

        // Models named `sdk` or `google_sdk` return true without checking the system feature.
        if (DeviceUtils.getModel().equalsIgnoreCase("sdk")
                ||DeviceUtils.getModel().equalsIgnoreCase("google_sdk")) {
            return true;
        }
        return hasSystemFeature2(con, PackageManager.FEATURE_TELEPHONY);
    }

    private static boolean hasSystemFeature2(Context con, String feature) {
        PackageManager pm = con.getPackageManager();
        return pm.hasSystemFeature(feature);
    }

}
