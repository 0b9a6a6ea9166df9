package com.zenrivio.vsm.storage;

import android.content.Context;
import android.util.AttributeSet;

import com.zenrivio.android.settings.PreferenceSettings;
import com.zenrivio.android.settings.Storage;
import com.zenrivio.android.settings.StorageProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Provides the virus scan's preferences as the storage "vsm.cfg" (the values PrefStorage reads and
 * writes), so screens and the component hear of their changes.
 */
public class VsmStorageAgent implements StorageProvider {
    public VsmStorageAgent(Context context, AttributeSet attrs) {
    }

    @Override
    public Collection<Storage> getStorages(Context context) {
        List<Storage> list = new ArrayList<Storage>(1);
        list.add(new PreferenceSettings(context, PrefStorage.NAME));
        return list;
    }
}
