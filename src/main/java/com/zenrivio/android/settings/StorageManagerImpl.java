/*
 * Framework item named "mfe.storage" that holds storages by name, filled through addChild from
 * Storage objects or StorageProviders. start initialises any storage not yet initialised.
 * getStorage creates a PreferenceSettings for unknown names and registers it. reload runs upgrade
 * on every storage when the app's versionCode differs from the one saved in the "dft_cfg"
 * preferences, then defers to the base class.
 */
package com.zenrivio.android.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Log;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.android.framework.BaseFrameworkItem;
import com.zenrivio.android.inflater.Inflater;

import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;

public class StorageManagerImpl extends BaseFrameworkItem implements Inflater.Container<Object>,
        StorageFactory {

    private static final String TAG = "StorageManagerImpl";

    /**
     * Concurrent map, so lookups and on-demand registration from different threads need no extra
     * locking.
     */
    private final ConcurrentHashMap<String, Storage> storageMap = new ConcurrentHashMap<String,
            Storage>();

    public StorageManagerImpl(Context context) {
        super(context);
    }

    @Override
    public void start() {
        for (Storage storage : this.storageMap.values()) {
            if (!storage.isInitialized()) {
                storage.initialize();
            }
        }
    }

    @Override
    public Storage getStorage(String name) {
        checkInitialized(true);
        Storage existing = this.storageMap.get(name);

        if (null == existing) {
            Storage dummy = new PreferenceSettings(getContext(), name);
            // putIfAbsent lets concurrent callers for the same new name all end up with the one
            // instance that won the insert.
            existing = this.storageMap.putIfAbsent(name, dummy);

            if (null == existing) {
                existing = dummy;

                if (Log2.isLoggable(TAG, Log.DEBUG)) {
                    Log2.debug(TAG, "Added un-managed storage(" + name + ")");
                }
            }
        }

        return existing;
    }

    @Override
    public void addChild(Object item) {
        checkInitialized(false);

        // A provider can contribute several storages at once; each is registered under its own
        // name.
        if (item instanceof StorageProvider) {
            StorageProvider provider = (StorageProvider) item;
            Collection<Storage> storages = provider.getStorages(getContext());

            for (Storage s : storages) {
                registerStorage(s);
            }
        } else if (item instanceof Storage) {
            Storage storage = (Storage) item;
            registerStorage(storage);
        } else {
            if (Log2.isLoggable(TAG, Log.WARN)) {
                Log2.warn(TAG, "addItem() doesn't support " + item.getClass());
            }
        }
    }

    /**
     * Re-upgrade storages on app upgrade and call super.
     */
    @Override
    public void reload() {
        try {
            final SharedPreferences sp = getContext().getSharedPreferences("dft_cfg", Context.MODE_PRIVATE);
            // A first run reads 0, so with versionCode 42 every storage gets upgrade(0, 42).
            final int lastVer = sp.getInt("storage_ver", 0);
            final int currVer = getStorageVersion();

            if (lastVer != currVer) {
                if (Log2.isLoggable(TAG, Log.DEBUG)) {
                    Log2.debug(TAG, "upgrade from " + lastVer + " to " + currVer);
                }

                for (Storage storage : this.storageMap.values()) {
                    if (Log2.isLoggable(TAG, Log.DEBUG)) {
                        Log2.debug(TAG, "Upgrading: " + storage.getName());
                    }
                    storage.upgrade(lastVer, currVer);
                }

                // The new version is saved only after every upgrade call returns. If one throws,
                // the version is not saved and all storages are upgraded again on the next reload.
                sp.edit().putInt("storage_ver", currVer).commit();
            }
        } catch (Exception e) {
            // Errors, including a missing package info, are logged and swallowed so super.reload()
            // still runs.
            Log2.warn(TAG, "initialize()", e);
        }

        super.reload();
    }

    @Override
    public String getName2() {
        return "mfe.storage";
    }

    protected final void registerStorage(Storage storage) {
        // A storage with an already registered name replaces the earlier one, with a warning.
        final Storage existing = this.storageMap.put(storage.getName(), storage);

        if (null == existing) {
            if (Log2.isLoggable(TAG, Log.DEBUG)) {
                Log2.debug(TAG, "Added storage(" + storage.getName() + " - " + storage + ")");
            }
        } else if (Log2.isLoggable(TAG, Log.WARN)) {
            Log2.warn(TAG, "Replaced storage(" + existing.getName() + " - " + existing + ") with " +
                    "storage(" + storage + ")");
        }
    }

    protected int getStorageVersion() throws PackageManager.NameNotFoundException {
        return getContext().getPackageManager().
                getPackageInfo(getContext().getPackageName(), 0).versionCode;
    }

    @Override
    public void onFinishInflate() {
    }

}
