package com.zenrivio.datareport;

import android.content.Context;
import android.util.AttributeSet;

import com.zenrivio.android.settings.PreferenceSettings;
import com.zenrivio.android.settings.Storage;
import com.zenrivio.android.settings.StorageProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Supplies the "datam.cfg" storage that holds the data monetization settings.
 */
public class DataMonetizationStorageAgent implements StorageProvider {

    public DataMonetizationStorageAgent(Context context, AttributeSet attrs) {
    }

    @Override
    public Collection<Storage> getStorages(Context context) {
        List<Storage> storages = new ArrayList<Storage>(1);
        storages.add(new PreferenceSettings(context, "datam.cfg"));
        return storages;
    }
}
