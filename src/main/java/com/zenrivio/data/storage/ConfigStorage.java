package com.zenrivio.data.storage;

import android.content.Context;

import com.zenrivio.android.settings.EditableStorage;
import com.zenrivio.android.settings.PreferenceSettings;

/**
 * The data usage settings ("dm.cfg"): monthly limit, first day of the billing cycle, alert
 * percent and whether the alert was shown.
 */
public class ConfigStorage {
    private static PreferenceSettings storage;

    protected ConfigStorage() {
    }

    private static synchronized PreferenceSettings get(Context context) {
        if (storage == null) {
            storage = new PreferenceSettings(context.getApplicationContext(), "dm.cfg");
        }
        return storage;
    }

    public static int getInt(Context context, String key, int defValue) {
        return get(context).getInt2(key, defValue);
    }

    public static long getLong(Context context, String key, long defValue) {
        return get(context).getLong3(key, defValue);
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return get(context).getBoolean(key, defValue);
    }

    public static void putInt(Context context, String key, int value) {
        get(context).getEditor().putInt(key, value).commit();
    }

    public static void putLong(Context context, String key, long value) {
        get(context).getEditor().putLong(key, value).commit();
    }

    public static void setBoolean(Context context, String key, boolean value) {
        get(context).getEditor().putBoolean(key, value).commit();
    }

    public static void registerListener(Context context, EditableStorage.ChangeListener listener) {
        get(context).addListener(listener);
    }
}
