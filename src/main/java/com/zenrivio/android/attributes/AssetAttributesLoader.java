/*
 * Imports every asset listed under the "attributes" asset folder of the app's own resources as a
 * preferences export. Subclasses reuse loadDirectory with other Resources and folder paths. Both
 * constructors ignore their arguments.
 */
package com.zenrivio.android.attributes;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.Log;

import com.zenrivio.android.diagnostics.Log2;

import java.io.File;

public class AssetAttributesLoader extends BaseAttributesLoader implements
		AttributesLoader {
	private static final String TAG = "AssetAttributesLoader";

	public AssetAttributesLoader(Context context, AttributeSet attrs) {

	}

	public AssetAttributesLoader(Context context) {

	}
	
	@Override
	public void load2(Context context) {
		final Resources res;
		res = context.getResources();
		loadDirectory(res, "attributes");
	}

	/**
	 * Each asset is tried on its own, so one bad file is logged and the loop moves on; only a
	 * failure getting the asset manager or listing the folder ends the whole load. For folder
	 * "attributes" and asset "x.xml" the path is "attributes/x.xml" where File.separator is '/'.
	 */
	protected void loadDirectory(final Resources res,
			final String folder) {
		final AssetManager assetManager;
		final String[] assets;
		try {
			assetManager = res.getAssets();
			assets = assetManager.list(folder);
			for (final String asset : assets) {
				final String path;
				path = folder + File.separator + asset;
				try {
					if (Log2.isLoggable(TAG, Log.DEBUG)) {
						Log2.debug(TAG, "Loading: " + path);
					}
					loadAsset(res, path);
				} catch (Exception eDirect) {
					if (Log2.isLoggable(TAG, Log.WARN)) {
						Log2.warn(TAG, "load(" + path + ")", eDirect);
					}
				}
			}
		} catch (Exception eMain) {
			Log2.warn(TAG, "load()", eMain);
		}
	}
}
