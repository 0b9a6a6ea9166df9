package com.zenrivio.dynamicbranding;

import android.content.Context;

import com.zenrivio.android.settings.EditableStorage;
import com.zenrivio.android.settings.StorageManagerDelegate;

/**
 * The branding manager's own settings (storage "dynamic_branding"): the branding and resource
 * server URLs ("branding_url", "secondary_url"), the download folders, the content versions that
 * were downloaded, "secondary_branding", "force_branding" and "retry_interval" (seconds).
 */
final class LegacyPreferences {
    private static final String STORAGE_NAME = "dynamic_branding";

    private LegacyPreferences() {
    }

    private static EditableStorage storage(final Context context) {
        return (EditableStorage) new StorageManagerDelegate(context).getStorage(STORAGE_NAME);
    }

    static String getString(final Context context, final String key, final String defValue) {
        return storage(context).getString(key, defValue);
    }

    static boolean getBoolean(final Context context, final String key, final boolean defValue) {
        return storage(context).getBoolean(key, defValue);
    }

    static int getInt(final Context context, final String key, final int defValue) {
        return storage(context).getInt(key, defValue);
    }

    static void putString(final Context context, final String key, final String value) {
        storage(context).getEditor().putString(key, value).apply();
    }

    static void clearStore(final Context context) {
        storage(context).getEditor().clear().apply();
    }
}
