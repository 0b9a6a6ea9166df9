/*
 * Exposes the OOBE preference store to the settings framework as a StorageProvider that supplies
 * one OobeConfig.
 */
package com.zenrivio.oobe.storage;

import android.content.Context;
import android.util.AttributeSet;

import com.zenrivio.android.settings.Storage;
import com.zenrivio.android.settings.StorageProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class OOBEStorageAgent implements StorageProvider {
	private Context appContext = null;
    public OOBEStorageAgent(Context ctx, AttributeSet attrs) {
    	appContext = ctx.getApplicationContext();
    }
    
	@Override
	public Collection<Storage> getStorages(Context ctx) {
        List<Storage> list = new ArrayList<Storage>(1);
        list.add(new OobeConfig(appContext));
        return list;
	}
}
