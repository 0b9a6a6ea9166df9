/*
 * Supplies a group of storages for StorageManagerImpl.addChild to register.
 */
package com.zenrivio.android.settings;

import android.content.Context;

import java.util.Collection;

public interface StorageProvider {
	public Collection<Storage> getStorages(Context context);
}
