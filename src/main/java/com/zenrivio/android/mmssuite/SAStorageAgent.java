/*
 * Hands out one lazily created web settings store named "sa.settings"; the fragments get it
 * through getInstance, and getStorages lists it to the settings framework.
 */
package com.zenrivio.android.mmssuite;

import android.content.Context;
import android.util.AttributeSet;

import com.zenrivio.android.settings.Storage;
import com.zenrivio.android.settings.StorageProvider;

import java.util.Collection;
import java.util.LinkedList;

public class SAStorageAgent implements StorageProvider {

    private static SaSettings instance;

    public SAStorageAgent(Context context, AttributeSet configuration) {
    }

    /**
     * Synchronized so concurrent first calls create a single store; only the first caller's
     * context is used, and later contexts are ignored.
     */
    public final synchronized static SaSettings getInstance(Context context) {
        if (instance == null) {
            instance = new SaSettings(context, "sa.settings");
        }
        return instance;
    }

    @Override
    public Collection<Storage> getStorages(Context context) {
        Collection<Storage> storages = null;
        storages = new LinkedList<Storage>();
        storages.add(getInstance(context));
        return storages;
    }
}
