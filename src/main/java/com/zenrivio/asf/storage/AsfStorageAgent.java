/*
 * Storage provider that hands the settings framework a one-element list holding a new
 * AsfConfigStorage, built for the given context on each call.
 */
package com.zenrivio.asf.storage;

import android.content.Context;
import android.util.AttributeSet;

import com.zenrivio.android.settings.Storage;
import com.zenrivio.android.settings.StorageProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Provides the ASF settings storage.
 */
public class AsfStorageAgent implements StorageProvider {

	public AsfStorageAgent( Context context, AttributeSet attrs ) {

	}

	@Override
	public Collection getStorages( Context context ) {
		// The interface uses a raw Collection; the typed list from getStorages2 is returned as is.
		return this.getStorages2( context );
	}

	public List<Storage> getStorages2( Context context ) {
		// Capacity 1 because exactly one storage is added.
		List<Storage> asfConfigStorageList = new ArrayList<Storage>( 1 );

		asfConfigStorageList.add( new AsfConfigStorage( context ) );

		return asfConfigStorageList;
	}
}
