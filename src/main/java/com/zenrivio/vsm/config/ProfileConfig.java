package com.zenrivio.vsm.config;

import android.content.Context;

/**
 * The chosen scan profile (SETTINGS/ScanProfile): 0 performance, 1 security, 2 custom (the
 * default, where the user sets each scan option).
 */
public class ProfileConfig {
    public static int getProfile(Context context) {
        return Settings2.getInstance(context).getInt("SETTINGS", "ScanProfile", 2);
    }
}
