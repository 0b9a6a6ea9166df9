/*
 * Looks up the "mfe.attributes" framework item once, when the delegate is constructed, and
 * forwards getAttributes to it. When none is registered, every call returns a DummyAttributes that
 * answers each lookup with the caller's default. The result is that callers always get a usable
 * Attributes2, though possibly an empty one.
 */
package com.zenrivio.android.attributes;

import android.content.Context;
import android.util.Log;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.android.framework.FrameworkManager;
import com.zenrivio.android.utils.ArrayConstants;

/**
 * 
 * A delegate which uses {@link com.zenrivio.android.framework.FrameworkManager} to
 * find attribute manager implementation
 * 
 * 
 */
public final class AttributesManagerDelegate implements AttributesManager {

	private final AttributesManager manager;

	/**
	 * Constructor
	 * 
	 * @param context
	 *            -- {@link Context} instance
	 */
	public AttributesManagerDelegate(final Context context) {
		// A null result is kept for the life of this instance; there is no retry, so every later
		// call falls back to dummy attributes.
		manager = (AttributesManager) FrameworkManager.getInstance(context).findItem(
				"mfe.attributes");
		if (manager == null) {
			Log2.warn(TAG, "Implementation not found.");
		}
	}

	/**
	 * @see AttributesManager#getAttributes(String)
	 */
	@Override
	public Attributes2 getAttributes(String name) {
		Attributes2 attributes;
		if (manager != null) {
			attributes = manager.getAttributes(name);
		} else {
			// The warning is built only when WARN is loggable, so the string concatenation is
			// skipped otherwise.
			if (Log2.isLoggable(TAG, Log.WARN)) {
				Log2.warn(TAG, "Retuning dummy attributes(" + name + ")");
			}
			attributes = new DummyAttributes();
		}
		return (attributes);
	}

	/**
	 * Set holding nothing: each getter returns its default unchanged and getKeys returns an empty
	 * array, so callers act as if no attribute was configured.
	 */
	private static class DummyAttributes implements Attributes2 {

		@Override
		public int getInt(final String name, final int defaultValue) {
			return (defaultValue);
		}

		@Override
		public long getLong(final String name, final long defaultValue) {
			return (defaultValue);
		}

		@Override
		public String getString(final String name, final String defaultValue) {
			return (defaultValue);
		}

		@Override
		public boolean getBoolean(final String name, final boolean defaultValue) {
			return (defaultValue);
		}

		@Override
		public String[] getKeys() {
			return (ArrayConstants.EMPTY_STRING_ARRAY);
		}

	}

	private static final String TAG = "AttributesManagerDelegate";
}
