package com.ixsarix.utils;

import android.content.Context;

import com.ixsarix.managers.DeviceManager;

/** The app's state that is kept only in memory, taken again from the system after a restart. */
public final class AppStateUtils {

    private AppStateUtils() {
    }

    public static void updateState(Context context) {
        CommonPhoneUtils.setDeviceAdminEnabled(context, DeviceManager.getInstance(context).isAdminActive());
    }
}
