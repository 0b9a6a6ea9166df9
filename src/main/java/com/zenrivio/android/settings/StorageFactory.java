/*
 * Lookup of a Storage by name, used by SettingBatchWriter through StorageManagerDelegate.
 */
package com.zenrivio.android.settings;

public interface StorageFactory {
    Storage getStorage(String name);
}
