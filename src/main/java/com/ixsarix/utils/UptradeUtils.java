package com.ixsarix.utils;

import android.app.Activity;

/**
 * The uptrade: an expired (or, where allowed, active) subscription is traded up on the payment
 * screen. Nothing here changes the licence.
 */
public final class UptradeUtils {
    private UptradeUtils() {
    }

    public static void startUptrade(Activity activity) {
        ODTUtils.checkPaymentMode(activity, null, false);
    }
}
