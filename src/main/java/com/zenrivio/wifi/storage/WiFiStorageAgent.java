/*
 * Supplies one process-wide WiFiSettingsStorage named "wifi.settings", created lazily on first use
 * and shared by getStorages and by direct callers of getSharedStorage.
 */
package com.zenrivio.wifi.storage;

import android.content.Context;
import android.util.AttributeSet;

import com.zenrivio.android.settings.Storage;
import com.zenrivio.android.settings.StorageProvider;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

/*
 * Provides the shared Wi-Fi settings storage.
 */
public class WiFiStorageAgent implements StorageProvider {
    
    public static final String NAME_WIFI = "wifi.settings";
    private static WiFiSettingsStorage sharedStorage;
    
    public WiFiStorageAgent(Context context, AttributeSet attr) {
    }
    
    /**
     * 
     * @return get wifi settings storage
     */
    public static final synchronized WiFiSettingsStorage getSharedStorage(Context context){
        // The method is synchronized on the class, so concurrent first calls create one instance;
        // only the first caller's context is used and later contexts are ignored.
        if(sharedStorage ==null){
            sharedStorage = new WiFiSettingsStorage(context, NAME_WIFI);
        }
        return sharedStorage;
    }
    
    @Override
    public Collection getStorages(Context context) {
        return createStorageList(context);
    }
    
    /**
     * Each call returns a new list, but the storage in it is always the same shared instance.
     */
    public List<Storage> createStorageList(Context context) {
        List<Storage> storages = new LinkedList<Storage>();
        storages.add(getSharedStorage(context));
        return storages;
    }
}
