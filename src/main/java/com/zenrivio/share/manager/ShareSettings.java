package com.zenrivio.share.manager;

import android.content.Context;

/**
 * The share settings, kept in the preferences "share.cfg".
 */
public final class ShareSettings {

    private static final String PREFS = "share.cfg";

    private ShareSettings() {
    }

    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(key, defaultValue);
    }

    public static void setBoolean(Context context, String key, boolean value) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(key, value).apply();
    }
}
