/*
 * Storage provider that builds a new list on each call: the SOConfig named com.zenrivio.so.cfg, an
 * McStorage and an ScStorage, all made from the given context.
 */
package com.zenrivio.so;

import android.content.Context;
import android.util.AttributeSet;

import com.zenrivio.android.settings.Storage;
import com.zenrivio.android.settings.StorageProvider;
import com.zenrivio.mc.data.McStorage;
import com.zenrivio.sc.storage.ScStorage;

import java.util.Collection;
import java.util.LinkedList;

public final class SOStorageAgent implements StorageProvider {
	public SOStorageAgent(Context context, AttributeSet atts){
	}

	@Override
	public Collection<Storage> getStorages(Context context) {
		final Collection<Storage> storages = new LinkedList<Storage>();
		// This name must match the one that SOConfig's static helpers look up.
		storages.add(new SOConfig(context, "com.zenrivio.so.cfg"));
		storages.add(new McStorage(context));
		storages.add(new ScStorage(context));
		return storages;
	}
}
