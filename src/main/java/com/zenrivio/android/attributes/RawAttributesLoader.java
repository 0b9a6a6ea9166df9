/*
 * Imports one raw resource, whose id comes from the "file" attribute, as a preferences export; any
 * failure is logged rather than thrown.
 */
package com.zenrivio.android.attributes;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.Log;

import com.zenrivio.android.diagnostics.Log2;

public class RawAttributesLoader extends BaseAttributesLoader implements
		AttributesLoader {
	private static final String TAG = "RawAttributesLoader";

	protected int resourceId;

	public RawAttributesLoader(Context context, AttributeSet attrs) {
		// 0 when "file" is absent; 0 is never a valid resource id, so load2 then logs a failed
		// load.
		resourceId = attrs.getAttributeResourceValue(null, "file", 0);
	}

	/**
	 * Leaves resourceId at 0, so load2 on this instance always fails and logs.
	 */
	public RawAttributesLoader(Context context) {

	}

	@Override
	public void load2(Context context) {
		final Resources res;
		res = context.getResources();
		try {
			if (Log2.isLoggable(TAG, Log.DEBUG)) {
				Log2.debug(TAG, "Loading: " + resourceId);
			}
			loadRawResource(res, resourceId);
		} catch (Exception eDirect) {
			if (Log2.isLoggable(TAG, Log.WARN)) {
				Log2.warn(TAG, "load(" + resourceId + ")", eDirect);
			}
		}
	}

}
