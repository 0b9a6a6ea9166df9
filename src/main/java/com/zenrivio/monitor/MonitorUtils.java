package com.zenrivio.monitor;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Helpers of the monitors.
 */
public final class MonitorUtils {
    private MonitorUtils() {
    }

    /** Whether the app holds WRITE_SECURE_SETTINGS, so it can turn its accessibility service on itself. */
    public static boolean canWriteSecureSettings(Context context) {
        return context.checkCallingOrSelfPermission(Manifest.permission.WRITE_SECURE_SETTINGS) == PackageManager.PERMISSION_GRANTED;
    }

    /** Whether the app may not read the shared storage (READ_EXTERNAL_STORAGE not granted). */
    public static boolean isRestricted(Context context) {
        return context.checkCallingOrSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED;
    }
}
