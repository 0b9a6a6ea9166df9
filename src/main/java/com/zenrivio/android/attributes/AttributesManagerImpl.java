/*
 * Framework item registered as "mfe.attributes" that collects AttributesLoader children during
 * inflation and runs them on reload, then hands out preference-backed attribute sets. Loaders run
 * in the order they were added. The list is cleared after the run, so a later reload imports
 * nothing again unless new loaders are added.
 */
package com.zenrivio.android.attributes;

import android.content.Context;
import android.util.Log;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.android.framework.BaseFrameworkItem;
import com.zenrivio.android.inflater.Inflater;

import java.util.LinkedList;

public class AttributesManagerImpl extends BaseFrameworkItem implements
		AttributesManager, Inflater.Container<Object> {

	private final LinkedList<AttributesLoader> loaders = new LinkedList<AttributesLoader>();

	public AttributesManagerImpl(Context context) {
		super(context);
	}

	@Override
	public Attributes2 getAttributes(String name) {
		checkInitialized(true);
		return (new AttributesImpl(name));
	}

	@Override
	public void addChild(Object item) {
		checkInitialized(false);
		if (item instanceof AttributesLoader) {
			// Children of any other type are logged and dropped, not stored.
			loaders.add((AttributesLoader) item);
		} else {
			if (Log2.isLoggable(TAG, Log.WARN)) {
				Log2.warn(TAG, "addItem() doesn't support "
						+ item.getClass());
			}
		}
	}

	@Override
	public void onFinishInflate() {

	}

	@Override
	public void reload() {
		final Context context;
		context = getContext();
		for (AttributesLoader loader : loaders) {
			loader.load2(context);
		}
		// Cleared before super.reload(), so the loaders run only on this one reload.
		loaders.clear();
		super.reload();
	}

	@Override
	public String getName2() {
		return ("mfe.attributes");
	}

	private static final String TAG = "AttributesManagerImpl";
}
