/*
 * Preference-backed settings for the so feature. Its static helpers look up the storage named
 * com.zenrivio.so.cfg through a fresh StorageManagerDelegate, then either read one int from it or
 * clear it.
 */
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
		// Any storage of this name reads the same preferences, also before SOStorageAgent has
		// registered its SOConfig.
		PreferenceSettings sc_cfg = (PreferenceSettings) smd.getStorage("com.zenrivio.so.cfg");

		return sc_cfg.getInt2(key, defValue);
	}

	/**
	 * Empties every key in the so preferences. SOComponent.reset relies on this.
	 */
	public static final void resetConfig(Context appContext) {
        StorageManagerDelegate smd = new StorageManagerDelegate(appContext);
        PreferenceSettings sc_cfg = (PreferenceSettings) smd.getStorage("com.zenrivio.so.cfg");
        sc_cfg.clear();
    }
}
