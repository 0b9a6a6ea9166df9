package com.zenrivio.config;

import android.content.Context;

import com.zenrivio.wsstorage.StateManager;

/**
 * Reads the app state values ("user_registered", "user_accepted_eula", "user_email", ...) that
 * {@link StateManager} stores.
 */
public final class PreferenceUtils {
    private PreferenceUtils() {
    }

    public static boolean getBoolean(Context context, String key) {
        return StateManager.getInstance(context).getBooleanPref(key, false);
    }

    public static boolean getBooleanPref(Context context, String key) {
        return getBoolean(context, key);
    }

    public static String getString(Context context, String key) {
        return StateManager.getInstance(context).getStringPref(key, "");
    }

    public static long getLong(Context context, String key) {
        return StateManager.getInstance(context).getLongPref(key, 0L);
    }
}
