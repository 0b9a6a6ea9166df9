package com.elmetor.analytics.plugin.csp.device;

import android.content.Context;

/**
 * Reads and writes single strings in a named private preference file.
 */
public class PreferenceStore {

    public static String getString(Context context, String db, String key) {
        return context.getSharedPreferences(db, Context.MODE_PRIVATE).getString(key, null);
    }

    public static void putString(Context context, String db, String key, String value) {
        context.getSharedPreferences(db, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }
}
