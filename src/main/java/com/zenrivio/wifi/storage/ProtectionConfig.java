/*
 * Gives typed access to one preference-backed storage registered under NAME. Each static helper
 * builds a new StorageManagerDelegate, looks the storage up by NAME and casts it, so a call throws
 * ClassCastException if that name resolves to a storage of another type. Writes go through the
 * storage's editor and end with apply().
 */
package com.zenrivio.wifi.storage;

import android.content.Context;

import com.zenrivio.android.settings.EditableStorage;
import com.zenrivio.android.settings.PreferenceSettings;
import com.zenrivio.android.settings.StorageManagerDelegate;

import java.util.Map;

public final class ProtectionConfig extends PreferenceSettings {

    public ProtectionConfig(Context context, String name) {
        super(context, name);
    }

    /** Every value of this storage, by key. */
    public Map<String, ?> getAll() {
        return getPreferences().getAll();
    }
    
    public static final String NAME = "com.zenrivio.wifi.cfg";
    
    /**
     * value is unboxed before writing, so a null value throws NullPointerException and nothing is
     * stored.
     */
    public static void putInt(Context context, String key, Integer value){
        ((ProtectionConfig)new StorageManagerDelegate(context).getStorage(NAME)).getEditor().putInt(key, value.intValue()).apply();
    }
    
    public static int getInt(Context context, String key, int defaultValue) {
        return ((ProtectionConfig)new StorageManagerDelegate(context).getStorage(NAME)).getInt(key, defaultValue);
    }
    
    public static String getString(Context context, String key, String defaultValue) {
        return ((ProtectionConfig)new StorageManagerDelegate(context).getStorage(NAME)).getString(key, defaultValue);
    }
    
    public static void remove(Context context, String key) {
        ((ProtectionConfig)new StorageManagerDelegate(context).getStorage(NAME)).getEditor().remove(key).apply();
    }
    
    /**
     * Unlike the other helpers, this one resolves the storage through the application context and
     * casts only to EditableStorage.
     */
    public static EditableStorage getPreferences(Context context){
        return (EditableStorage) new StorageManagerDelegate(context.getApplicationContext()).getStorage(NAME);
    }

}
