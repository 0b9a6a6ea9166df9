package com.zenrivio.vsm.config;

import android.content.Context;

/**
 * The first scan's type (0 quick, 1 full) in the VSM settings: whether the user may choose it,
 * whether the choice is still to be made, and the type chosen or, before that, the default.
 */
public final class InitialScanSettings {
    private InitialScanSettings() {
    }

    public static boolean isScanTypeSelectable(Context context) {
        return Settings2.getInstance(context).getBoolean("SETTINGS", "InitScanTypeSelectable", true);
    }

    public static boolean needsScanTypeSelection(Context context) {
        return Settings2.getInstance(context).getBoolean("SETTINGS", "InitScanTypeNeedSelection", true);
    }

    public static void setNeedsScanTypeSelection(Context context, boolean needed) {
        Settings2.getInstance(context).setValue("SETTINGS", "InitScanTypeNeedSelection", Boolean.toString(needed));
    }

    public static int getDefaultScanType(Context context) {
        return Settings2.getInstance(context).getInt("SETTINGS", "InitScanTypeDefault", 0);
    }

    public static int getScanType(Context context) {
        return Settings2.getInstance(context).getInt("SETTINGS", "InitScanType", getDefaultScanType(context));
    }

    public static void setScanType(Context context, int type) {
        Settings2.getInstance(context).setValue("SETTINGS", "InitScanType", Integer.toString(type));
    }
}
