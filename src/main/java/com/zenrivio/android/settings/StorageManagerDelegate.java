/*
 * Finds the framework item registered as "mfe.storage" and forwards storage lookups to it, caching
 * the found factory in a static field so later instances skip the lookup. Without it, every lookup
 * returns a new PreferenceSettings for the requested name.
 */
package com.zenrivio.android.settings;

import android.content.Context;
import android.util.Log;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.android.framework.FrameworkManager;

public final class StorageManagerDelegate implements StorageFactory {

    private static volatile StorageFactory impl = null;
    private Context context;
    /**
     * Initialised from the static cache before the constructor body runs, so the framework lookup
     * only happens while nothing has been cached.
     */
    private StorageFactory impl2 = impl;

    public StorageManagerDelegate(Context context) {
        if (impl2 == null) {
            impl2 = (StorageFactory) FrameworkManager.getInstance(context).findItem("mfe.storage");

            if (impl2 != null) {
                impl = impl2;
            } else {
                Log2.warn("StorageManagerDelegate", "Implementation not found.");
                this.context = context.getApplicationContext();
            }
        }
    }

    @Override
    public Storage getStorage(String name) {
        final Storage value;
        if (null != impl2) {
            value = impl2.getStorage(name);
        } else {
            if (Log2.isLoggable("StorageManagerDelegate", Log.WARN)) {
                Log2.warn("StorageManagerDelegate", "Returning dummy storage(" + name + ")");
            }
            // A fresh, uncached instance is created on every call in this fallback.
            value = new PreferenceSettings(context, name);
        }

        return value;
    }

}
