package com.zenrivio.assistant.storage;

import android.content.Context;

import com.zenrivio.android.settings.EditableStorage;
import com.zenrivio.android.settings.StorageManagerDelegate;

/**
 * Reads and writes the assistant's settings ("assistant.cfg") through the storage manager.
 */
public final class AssistantStorage {
    public static final String NAME = "assistant.cfg";
    public static final String DEFAULT_VALUE = "";

    private AssistantStorage() {
    }

    private static EditableStorage storage(Context context) {
        return (EditableStorage) new StorageManagerDelegate(context.getApplicationContext()).getStorage(NAME);
    }

    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        return storage(context).getBoolean(key, defaultValue);
    }

    public static int getInt(Context context, String key, int defaultValue) {
        return storage(context).getInt(key, defaultValue);
    }

    public static String getString(Context context, String key, String defaultValue) {
        return storage(context).getString(key, defaultValue);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        storage(context).getEditor().putBoolean(key, value).commit();
    }

    public static void putInt(Context context, String key, int value) {
        storage(context).getEditor().putInt(key, value).commit();
    }

    public static void putString(Context context, String key, String value) {
        storage(context).getEditor().putString(key, value).commit();
    }
}
