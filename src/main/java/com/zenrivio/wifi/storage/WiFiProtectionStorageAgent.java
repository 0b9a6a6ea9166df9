/*
 * Registers two storages for the Wi-Fi protection feature: a ProtectionConfig under
 * ProtectionConfig.NAME, which that class's static helpers look up by name, and a WifiStorage. The
 * constructor ignores its arguments, and each getStorages call builds new instances of both.
 */
package com.zenrivio.wifi.storage;

import android.content.Context;
import android.util.AttributeSet;

import com.zenrivio.android.settings.Storage;
import com.zenrivio.android.settings.StorageProvider;
import com.zenrivio.android.wifi.config.WifiStorage;

import java.util.Collection;
import java.util.LinkedList;

/*
 * Provides the storages used by the Wi-Fi protection feature.
 */
final public class WiFiProtectionStorageAgent implements StorageProvider {
    
    public WiFiProtectionStorageAgent(Context context, AttributeSet attr) {
    }

    @Override
    public Collection<Storage> getStorages(Context context) {
    	Collection<Storage> storages = new LinkedList<Storage>();
    	storages.add(new ProtectionConfig(context, ProtectionConfig.NAME));
    	storages.add(new WifiStorage(context));
        return storages;
    }

}
