package com.ixsarix.utils;

import android.content.Context;
import android.text.TextUtils;

import com.zenrivio.wsstorage.StateManager;

/** The contact shown when the user gave no buddy and no e-mail: the number the app was activated with, else this phone's. */
public class BuddyUtils {

    public static String getDefaultContact(Context context) {
        String number = StateManager.getInstance(context).getActivationNumber();
        return TextUtils.isEmpty(number) ? CommonPhoneUtils.getMsisdn(context) : number;
    }

    public static String getDeviceId(Context context) {
        return CommonPhoneUtils.getDeviceId(context);
    }
}
