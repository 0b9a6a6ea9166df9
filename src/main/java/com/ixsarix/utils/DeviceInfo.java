package com.ixsarix.utils;

import android.os.Build;

/** The device's identity as the servers are told it. */
public final class DeviceInfo {
    private DeviceInfo() {
    }

    /** The model name as the device maker gives it, e.g. "Pixel 7". */
    public static String getModelName() {
        return Build.MODEL;
    }
}
