package com.ixsarix.utils;

import android.os.Build;

/** The device's name as its maker gives it (the model, e.g. "Kindle Fire"). */
public final class DeviceInfo {
    private DeviceInfo() {
    }

    public static String getDeviceName() {
        return Build.MODEL;
    }
}
