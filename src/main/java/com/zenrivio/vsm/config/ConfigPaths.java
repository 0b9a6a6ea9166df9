package com.zenrivio.vsm.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import java.io.File;

/**
 * Where the virus scan keeps its configuration, and whether this run is the first one after an
 * install, an upgrade or a downgrade (by the version code last marked configured).
 */
public class ConfigPaths {
    private static final String PREFS = "vsm_config_paths";
    private static final String KEY_VERSION = "configured_version";

    public static String getConfigDir(Context context) {
        return context.getApplicationContext().getFilesDir().getPath() + File.separator + "vsm" + File.separator;
    }

    public static boolean isReady(Context context) {
        return new File(getConfigDir(context)).isDirectory();
    }

    public static void initialize(Context context) {
        new File(getConfigDir(context)).mkdirs();
    }

    private static int currentVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static int configuredVersion(Context context) {
        return prefs(context).getInt(KEY_VERSION, -1);
    }

    public static boolean isFirstLaunch(Context context) {
        return configuredVersion(context) < 0;
    }

    public static boolean isUpgrade(Context context) {
        int v = configuredVersion(context);
        return v >= 0 && v < currentVersion(context);
    }

    public static boolean isDowngrade(Context context) {
        return configuredVersion(context) > currentVersion(context);
    }

    public static void markConfigured(Context context) {
        initialize(context);
        prefs(context).edit().putInt(KEY_VERSION, currentVersion(context)).commit();
    }

    public static boolean isQuarantineEnabled(Context context) {
        return Settings2.getInstance(context).getBoolean("SETTINGS", "Quarantine", true);
    }

    /**
     * Called when the last update date changed; nothing caches it here.
     */
    public static void onUpdateDateChanged() {
    }

    /**
     * Called when the last scan date changed; nothing caches it here.
     */
    public static void onScanDateChanged() {
    }

    /**
     * True while the stored configuration is from another version (an upgrade or a downgrade not
     * yet marked configured).
     */
    public static boolean needsMigration(Context context) {
        return isUpgrade(context) || isDowngrade(context);
    }

    /**
     * Called when a setting changed; nothing caches them here.
     */
    public static void notifyChanged() {
    }
}
