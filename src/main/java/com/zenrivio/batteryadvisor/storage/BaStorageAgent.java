/*
 * Static helpers read and write single typed values in a named storage, and the instance method
 * lists the storages the battery advisor provides. Each helper builds a fresh
 * StorageManagerDelegate from the context, looks the storage up by name and casts it to
 * EditableStorage, so the name must refer to an editable storage or the cast throws
 * ClassCastException. Writes go through the storage's editor and end in apply(), and reads return
 * the caller's default for an unset key.
 */
package com.zenrivio.batteryadvisor.storage;

import android.content.Context;
import android.util.AttributeSet;

import com.zenrivio.android.settings.EditableStorage;
import com.zenrivio.android.settings.PreferenceSettings;
import com.zenrivio.android.settings.Storage;
import com.zenrivio.android.settings.StorageProvider;
import com.zenrivio.android.settings.StorageManagerDelegate;
import com.zenrivio.batteryadvisor.clouddata.LookupSettings;
import com.zenrivio.batteryadvisor.clouddata.ReportSettings;
import com.zenrivio.batteryadvisor.clouddata.drainrate.DrainRateLookup;
import com.zenrivio.collect.UsageStore;

import java.util.Collection;
import java.util.LinkedList;

public final class BaStorageAgent implements StorageProvider {
    
    /**
     * Neither argument is kept, and no instance state takes part in getStorages.
     */
    public BaStorageAgent(final Context context, final AttributeSet attrs) {        
    }
    
    /**
     * The delegate and the storage lookup are repeated on every call, so nothing is cached between
     * reads and writes.
     */
    public static final boolean getBoolean(final Context context, final String name, final String key, boolean defValue) {
        StorageManagerDelegate managerDelegate = new StorageManagerDelegate(context);
        EditableStorage storage = (EditableStorage) managerDelegate.getStorage(name);
        return storage.getBoolean(key, defValue);
    }
    
    public static final int getInt(final Context context, final String name, final String key, int defValue) {
        StorageManagerDelegate managerDelegate = new StorageManagerDelegate(context);
        EditableStorage storage = (EditableStorage) managerDelegate.getStorage(name);
        return storage.getInt(key, defValue);
    }
    
    /**
     * Unlike the other getters, this one takes no default and returns 0 for a missing key.
     */
    public static long getLong(final Context context, final String name, final String key) {
        StorageManagerDelegate managerDelegate = new StorageManagerDelegate(context);
        EditableStorage storage = (EditableStorage) managerDelegate.getStorage(name);
        return storage.getLong(key, 0L);
    }
    
    public static final String getString(final Context context, final String name, final String key, String defValue) {
        StorageManagerDelegate managerDelegate = new StorageManagerDelegate(context);
        EditableStorage storage = (EditableStorage) managerDelegate.getStorage(name);
        return storage.getString(key, defValue);
    }
    
    public static void putLong(final Context context, final String name, final String key, long value) {
        StorageManagerDelegate managerDelegate = new StorageManagerDelegate(context);
        EditableStorage storage = (EditableStorage) managerDelegate.getStorage(name);
        EditableStorage.Editor editor = storage.getEditor();
        editor.putLong(key, value).apply();
    }
    
    public static final void putBoolean(final Context context, final String name, final String key, boolean value) {
        StorageManagerDelegate managerDelegate = new StorageManagerDelegate(context);
        EditableStorage storage = (EditableStorage) managerDelegate.getStorage(name);
        EditableStorage.Editor editor = storage.getEditor();
        editor.putBoolean(key, value).apply();
    }
    
    public static final void putInt(final Context context, final String name, final String key, int value) {
        StorageManagerDelegate managerDelegate = new StorageManagerDelegate(context);
        EditableStorage storage = (EditableStorage) managerDelegate.getStorage(name);
        EditableStorage.Editor editor = storage.getEditor();
        editor.putInt(key, value).apply();
    }
    
    /**
     * A null value is handed straight to the editor, and how it treats null is up to
     * EditableStorage.
     */
    public static final void putString(final Context context, final String name, final String key, String value) {
        StorageManagerDelegate managerDelegate = new StorageManagerDelegate(context);
        EditableStorage storage = (EditableStorage) managerDelegate.getStorage(name);
        EditableStorage.Editor editor = storage.getEditor();
        editor.putString(key, value).apply();
    }

    @Override
    public Collection<Storage> getStorages(Context context) {
        Collection<Storage> storages = new LinkedList<Storage>();
        
        // BaConfig registers "ba.cfg", the same name its static accessors pass to the helpers
        // above, so this entry and those helpers address the same storage name.
        Storage storage = new BaConfig(context);
        storages.add(storage);
        
        storage = new LookupSettings(context);
        storages.add(storage);
        
        storage = new ReportSettings(context);
        storages.add(storage);
        
        storage = new DrainRateLookup(context);
        storages.add(storage);
        
        storage = new UsageStore(context);
        storages.add(storage);
        // The battery modes' and rules' storages, which BAComponent.reset clears.
        for (String name : new String[] {"com.zenrivio.batteryadvisor.mode", "com.zenrivio.batteryadvisor.mode.customized",
                "com.zenrivio.batteryadvisor.mode.restore", "com.zenrivio.batteryadvisor.rules",
                "com.zenrivio.batteryadvisor.rules.customized"}) {
            // These five names have no dedicated class in this list, so each is wrapped in a
            // generic PreferenceSettings built from the name.
            storages.add(new PreferenceSettings(context, name));
        }
        return storages;
    }
}
