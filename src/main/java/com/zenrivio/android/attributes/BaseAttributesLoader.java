/*
 * Opens either a raw resource or an asset and passes the stream to Preferences.importPreferences,
 * closing the stream in finally so it is closed even when the import throws.
 */
package com.zenrivio.android.attributes;

import android.content.res.Resources;

import java.io.IOException;
import java.io.InputStream;
import java.util.prefs.InvalidPreferencesFormatException;
import java.util.prefs.Preferences;

class BaseAttributesLoader {

	protected void loadRawResource(final Resources res, final int resId)
			throws IOException, InvalidPreferencesFormatException {
		final InputStream is;
		is = res.openRawResource(resId);
		try {
			importStream(is);
		} finally {
			is.close();
		}
	}

	/**
	 * Single import point for both helpers; importPreferences reads the XML export format and
	 * writes into whichever user or system tree the document names.
	 */
	protected void importStream(final InputStream is) throws IOException, InvalidPreferencesFormatException {
		Preferences.importPreferences(is);
	}

	protected void loadAsset(final Resources res, final String path)
			throws IOException, InvalidPreferencesFormatException {
		final InputStream is;
		is = res.getAssets().open(path);
		try {
			importStream(is);
		} finally {
			is.close();
		}
	}
}
