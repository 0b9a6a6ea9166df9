/*
 * A StorageProvider that offers a single RegPermissionStore, built on the application context
 * captured at construction; the AttributeSet is ignored.
 */
package com.zenrivio.registration.storage;

import android.content.Context;
import android.util.AttributeSet;

import com.zenrivio.android.settings.Storage;
import com.zenrivio.android.settings.StorageProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class RegStorageAgent implements StorageProvider {

    private Context appContext = null;

    public RegStorageAgent(final Context context, final AttributeSet attributeSet){
        appContext = context.getApplicationContext();
    }

    @Override
    public Collection<Storage> getStorages(final Context context) {
        // Each call builds a new store, and the context argument is not used.
        List<Storage> storages = new ArrayList<>(1);
        storages.add(new RegPermissionStore(appContext));
        return storages;
    }
}
