/*
 * Supplies the settings framework with one storage, a WsConfig named ws.cfg.
 */
package com.ixsarix.core;

import android.content.Context;
import android.util.AttributeSet;

import com.zenrivio.android.settings.Storage;
import com.zenrivio.android.settings.StorageProvider;

import java.util.Collection;
import java.util.LinkedList;

public final class WSStorageAgent implements StorageProvider {
    public WSStorageAgent(Context contextt, AttributeSet attrs) {
    }

    @Override
    public Collection<Storage> getStorages(Context context) {
        // Each call builds a new list and a new WsConfig; the constructor's arguments are not
        // used.
        Collection<Storage> storages = new LinkedList<Storage>();
        storages.add(new WsConfig(context, "ws.cfg"));
        return storages;
    }
}
