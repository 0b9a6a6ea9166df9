/*
 * Supplies the storages for the Facebook report module: a list holding one new FacebookStorage for
 * the given context, built afresh on every call.
 */
package com.zenrivio.report.facebook;

import android.content.Context;
import android.util.AttributeSet;

import com.zenrivio.android.settings.Storage;
import com.zenrivio.android.settings.StorageProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The storage agent for Facebook
 */
public class FacebookReportStorageAgent implements StorageProvider {

    /**
     * Both arguments are unused; the signature matches the (Context, AttributeSet) constructor of
     * the channel class.
     */
    public FacebookReportStorageAgent(Context context, AttributeSet attrs) {
        // Empty 
    }

    @Override
    public Collection getStorages(Context context) {
        return createStorages(context);
    }

    public List<Storage> createStorages(Context context) {
        List<Storage> storages = new ArrayList<Storage>(1);
        storages.add(new FacebookStorage(context));

        return storages;
    }
}
