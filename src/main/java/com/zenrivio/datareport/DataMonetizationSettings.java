package com.zenrivio.datareport;

import android.content.Context;

import com.zenrivio.android.settings.EditableStorage;
import com.zenrivio.android.settings.StorageManagerDelegate;

/**
 * The data monetization settings, kept in the "datam.cfg" storage so that its listeners hear of
 * each change: "feature_switch" turns the feature on, "monetization_acc_status" is 2 once the user
 * accepted the consent, "consent_mainscreen" and the widget keys allow asking for it there.
 */
public final class DataMonetizationSettings {

    public static final Boolean defaultEligibleReported = Boolean.FALSE;

    /** The assistant widget states in which the consent may be asked for, with their keys. */
    public enum WidgetConfig {
        GREEN("consent_widget_green"),
        ORANGE("consent_widget_orange");

        public final String key;

        WidgetConfig(String key) {
            this.key = key;
        }
    }

    private DataMonetizationSettings() {
    }

    private static EditableStorage storage(Context context) {
        return (EditableStorage) new StorageManagerDelegate(context).getStorage("datam.cfg");
    }

    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        return storage(context).getBoolean(key, defaultValue);
    }

    public static int getInt(Context context, String key, int defaultValue) {
        return storage(context).getInt2(key, defaultValue);
    }

    public static String getString(Context context, String key, String defaultValue) {
        return storage(context).getString(key, defaultValue);
    }

    public static void setBoolean(Context context, String key, boolean value) {
        storage(context).getEditor().putBoolean(key, value).commit();
    }

    public static void putInt(Context context, String key, int value) {
        storage(context).getEditor().putInt(key, value).commit();
    }

    public static void putString(Context context, String key, String value) {
        storage(context).getEditor().putString(key, value).commit();
    }

    public static void putValue(Context context, String key, int value) {
        putInt(context, key, value);
    }

    public static void putValue(Context context, String key, String value) {
        putString(context, key, value);
    }
}
