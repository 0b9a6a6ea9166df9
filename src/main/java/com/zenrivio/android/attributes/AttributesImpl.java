/*
 * Attribute set backed by the java.util.prefs node of the given name under the user root, so
 * instances built with the same name read the same stored values.
 */
package com.zenrivio.android.attributes;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.android.utils.ArrayConstants;

import java.util.prefs.Preferences;

final class AttributesImpl implements Attributes2 {

	private final Preferences preferences;

	public AttributesImpl(final String name) {
		// node() creates the node if it is missing; a name beginning with '/' is taken as an
		// absolute path, otherwise relative to the user root.
		preferences = Preferences.userRoot().node(name);
	}

	@Override
	public int getInt(final String name, final int defaultValue) {
		// Preferences returns the default when the key is absent or its stored text does not parse
		// as the requested type.
		return (preferences.getInt(name, defaultValue));
	}

	@Override
	public long getLong(final String name, final long defaultValue) {
		return (preferences.getLong(name, defaultValue));
	}

	@Override
	public String getString(final String name, final String defaultValue) {
		return (preferences.get(name, defaultValue));
	}

	@Override
	public boolean getBoolean(final String name, final boolean defaultValue) {
		return (preferences.getBoolean(name, defaultValue));
	}

	@Override
	public String[] getKeys() {
		String[] keys;
		try {
			// keys() can throw when the backing store fails or the node has been removed; the
			// error is logged and an empty array is returned instead.
			keys = preferences.keys();
		} catch (final Exception ex) {
			Log2.warn(TAG, preferences.absolutePath(), ex);
			keys = ArrayConstants.EMPTY_STRING_ARRAY;
		}
		return (keys);
	}

	private static final String TAG = "AttributesImpl";
}
