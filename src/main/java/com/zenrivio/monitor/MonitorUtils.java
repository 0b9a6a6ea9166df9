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

    /** The class name of the top activity of the top app's task, or def when it is not known. */
    public static String getTopActivityName(Context context, TopAppMonitor.TopAppState state, String def) {
        return state != null && state.topTask != null && state.topTask.topActivity != null
                ? state.topTask.topActivity.getClassName() : def;
    }

    /** The class name of the activity that started the top app's task, or def when it is not known. */
    public static String getBaseActivityName(Context context, TopAppMonitor.TopAppState state, String def) {
        return state != null && state.topTask != null && state.topTask.baseActivity != null
                ? state.topTask.baseActivity.getClassName() : def;
    }

    /** Whether the app holds WRITE_SECURE_SETTINGS, so it can turn its accessibility service on itself. */
    public static boolean canWriteSecureSettings(Context context) {
        return context.checkCallingOrSelfPermission(Manifest.permission.WRITE_SECURE_SETTINGS) == PackageManager.PERMISSION_GRANTED;
    }

    /** Whether the app may not read the shared storage (READ_EXTERNAL_STORAGE not granted). */
    public static boolean isRestricted(Context context) {
        return context.checkCallingOrSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Whether the accessibility guide is done once the user asked to turn the service on: the app
     * turned it on itself (no system settings screen to come back from).
     */
    public static boolean shouldCloseGuide(Context context) {
        return canWriteSecureSettings(context);
    }
}
