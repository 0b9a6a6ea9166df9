package com.ixsarix.core;

import android.content.Context;

import com.zenrivio.android.settings.EditableStorage;
import com.zenrivio.android.settings.PreferenceSettings;
import com.zenrivio.android.settings.StorageManagerDelegate;

/**
 * The static helpers fetch the storage named "ws.cfg" and cast it. That storage must be a
 * WsConfig, or a ClassCastException is thrown.
 */
public final class WsConfig extends PreferenceSettings {

	public WsConfig(final Context context, final String name) {
		super(context, name);
	}

	public static int getInt(final Context context, String key, int defaultValue) {
		return ((WsConfig) new StorageManagerDelegate(context).getStorage("ws.cfg")).getInt(key,
				defaultValue);
	}

	public static boolean getBoolean(final Context context, String key, boolean defaultValue) {
		return ((WsConfig) new StorageManagerDelegate(context).getStorage("ws.cfg")).getBoolean(key,
				defaultValue);
	}

	public static String getString(final Context context, String key,
	                               String defaultValue) {
		return ((WsConfig) new StorageManagerDelegate(context).getStorage("ws.cfg")).getString(
				key, defaultValue);
	}

	/**
	 * Calls initialize() on the "ws.cfg" storage.
	 */
	public static final void save(final Context context) {
		((WsConfig) new StorageManagerDelegate(context).getStorage("ws.cfg")).initialize();
	}

	/**
	 * The third argument is the value stored under key.
	 */
	public static void putString(final Context context, String key,
	                      String defaultValue) {
		EditableStorage.Editor editor = ((WsConfig) new StorageManagerDelegate(
				context).getStorage("ws.cfg"))
				.getEditor();
		editor.putString(key, defaultValue);
		editor.commit();
	}

}
