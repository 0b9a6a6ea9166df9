/*
 * Extends Storage with typed key-value reads, a chaining Editor for batched writes, and change
 * listeners, mirroring the SharedPreferences API. Implementers supply getLong3 and getInt2, and
 * the default getLong and getInt forward to them.
 */
package com.zenrivio.android.settings;

import android.annotation.TargetApi;
import android.os.Build;

import java.util.Set;

@SuppressWarnings("unused")
public interface EditableStorage extends Storage {
    /**
     * Each put or remove returns the same Editor for chaining; commit reports success, while apply
     * returns nothing.
     */
    public static interface Editor {

        Editor putString(String key, String value);

        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        Editor putStringSet(String key, Set<String> values);

        Editor putInt(String key, int value);

        Editor putLong(String key, long value);

        Editor putFloat(String key, float value);

        Editor putBoolean(String key, boolean value);

        Editor remove(String key);

        Editor clear();

        boolean commit();

        void apply();

        EditableStorage getStorage();
    }

    public static interface ChangeListener {

        public void onStorageChanged(EditableStorage storage, String key);
    }

    public Editor getEditor();

    String getString(String key, String defaultValue);

    long getLong3(String key, long defaultValue);

    int getInt2(String key, int defaultValue);

    float getFloat2(String key, float defaultValue);

    boolean getBoolean(String key, boolean defaultValue);

    /**
     * Implementers do not override this; they override getLong3, which receives the same
     * arguments.
     */
    default long getLong(String key, long defaultValue) {
        return getLong3(key, defaultValue);
    }

    default int getInt(String key, int defaultValue) {
        return getInt2(key, defaultValue);
    }

    boolean contains(String key);

    void addListener(ChangeListener listener);

    void removeListener(ChangeListener listener);
}
