package com.zenrivio.so;

import android.content.Context;

import com.zenrivio.android.settings.PreferenceSettings;
import com.zenrivio.android.settings.StorageManagerDelegate;

public final class SOConfig extends PreferenceSettings {
	public SOConfig(Context context, String name) {
		super(context, name);
	}

	public static int getInt(Context appContext, String key, int defValue) {
		StorageManagerDelegate smd = new StorageManagerDelegate(appContext);
		// The cast relies on SOStorageAgent having registered an SOConfig under this same name.
		SOConfig sc_cfg = (SOConfig)smd.getStorage("com.zenrivio.so.cfg");

		return sc_cfg.getInt2(key, defValue);
	}

	/**
	 * Removes all keys in this storage, not just the ones read by SOComponent.
	 */
	public static final void resetConfig(Context appContext) {
        StorageManagerDelegate smd = new StorageManagerDelegate(appContext);
        SOConfig sc_cfg = (SOConfig) smd.getStorage("com.zenrivio.so.cfg");
        sc_cfg.clear();
    }
}
