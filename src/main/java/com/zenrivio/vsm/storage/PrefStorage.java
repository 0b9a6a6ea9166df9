package com.zenrivio.vsm.storage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The virus scan's own preferences (switches such as "enable_mcs_clean_detection").
 */
public class PrefStorage {
    /** The storage name; VsmStorageAgent provides the same preferences as a framework storage. */
    static final String NAME = "vsm.cfg";

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    /**
     * Values are stored as strings; an unparsable value reads as the default.
     */
    public static boolean getBoolean(Context context, String key, boolean defValue) {
        String v = getString(context, key, null);
        return (v == null) ? defValue : Boolean.parseBoolean(v);
    }

    public static int getInt(Context context, String key, int defValue) {
        try {
            String v = getString(context, key, null);
            return (v == null) ? defValue : Integer.parseInt(v);
        } catch (NumberFormatException e) {
            return defValue;
        }
    }

    public static String getString(Context context, String key, String defValue) {
        return prefs(context).getString(key, defValue);
    }

    public static void setString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).commit();
    }

    public static void clear(Context context) {
        prefs(context).edit().clear().commit();
    }
}
