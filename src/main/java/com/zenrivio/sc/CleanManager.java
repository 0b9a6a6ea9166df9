/*
 * Holds one shared set of cleaning services for the process: the first getInstance call builds a
 * storage cleaner, an app-usage manager and a storage-clean manager, and later calls return the
 * same objects through the getters.
 */
package com.zenrivio.sc;

import android.content.Context;

import com.zenrivio.cleaner.app.AppUsageManager;
import com.zenrivio.cleaner.storage.StorageCleaner;

public class CleanManager {

	public static final String PREF_SC_BIG_FILE_THRESHOLD = "sc_big_file_threshold";
	public static final String PREF_SC_STORAGE_LOW_THRESHOLD = "sc_storage_low_threshold";
	/**
	 * SCComponent stores the first feature-enable time under this key, or -1 while the feature is
	 * off.
	 */
	static final String PREF_SC_APP_MANAGER_LICENSE_TIME = "sc_app_manager_enable_time";

	private static CleanManager instance = null;
	
	private Context context;
	
	private StorageCleaner storageCleaner;
	private AppUsageManager appCleaner;
	private StorageCleanManager storageManager;

	private CleanManager(Context c) {
		// Keeps the application context so the singleton does not hold a shorter-lived one.
		context = c.getApplicationContext();
		storageCleaner = new StorageCleaner();
		appCleaner = new AppUsageManager(context);
		storageManager = new StorageCleanManager(c);
	}

	public static CleanManager getInstance(Context context) {
		synchronized (CleanManager.class) {
			if (instance == null) {
				instance = new CleanManager(context);
			}
		}

		return instance;
	}

	public StorageCleanManager getStorageManager() {
		return storageManager;
	}

	public StorageCleaner getStorageCleaner() {
		return storageCleaner;
	}
	
	public AppUsageManager getAppCleaner() {
		return appCleaner;
	}
}
