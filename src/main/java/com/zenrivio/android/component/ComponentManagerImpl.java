/*
 * Framework item registered as "mfe.component" that gathers Component children during inflation
 * and passes lifecycle calls on to them in insertion order. reload calls initialize, start calls
 * reset and stop calls onLowMemory. Each call catches any Throwable, so one failing component is
 * logged and the others still run.
 */
package com.zenrivio.android.component;

import android.content.Context;
import android.util.Log;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.android.framework.BaseFrameworkItem;
import com.zenrivio.android.inflater.Inflater;

import java.util.LinkedList;

public class ComponentManagerImpl extends BaseFrameworkItem implements
		Inflater.Container<Object> {
	private static final String TAG = "ComponentManagerImpl";

	private final LinkedList<Component> components = new LinkedList<Component>();

	public ComponentManagerImpl(Context context) {
		super(context);
	}

	@Override
	public void start() {
		// Components are reset before the base start runs.
		for (Component component : components) {
			try {
				component.reset();
			} catch (Throwable ex) {
				if (Log2.isLoggable(TAG, Log.WARN)) {
					Log2.warn(TAG, component.getName()
							+ "clearUserData failed", ex);
				}
			}
		}
		super.start();
	}

	@Override
	public void stop() {
		for (Component component : components) {
			try {
				component.onLowMemory();
			} catch (Throwable ex) {
				if (Log2.isLoggable(TAG, Log.WARN)) {
					Log2.warn(TAG, component.getName() + "onLowMemory failed",
							ex);
				}
			}
		}
	}

	@Override
	public void reload() {
		// Every component is initialized before super.reload() runs, even when some of them throw.
		for (Component component : components) {
			try {
				if (Log2.isLoggable(TAG, Log.DEBUG)) {
					Log2.debug(TAG, "Initializing: " + component.getName());
				}
				component.initialize();
			} catch (Throwable ex) {
				if (Log2.isLoggable(TAG, Log.WARN)) {
					Log2.warn(TAG, component.getName()
							+ " initialize failed", ex);
				}
			}
		}
		super.reload();
	}

	@Override
	public void addChild(Object item) {
		checkInitialized(false);
		if (item instanceof Component) {
			// Only Component instances are kept; anything else is logged and ignored.
			components.add((Component) item);
			if (Log2.isLoggable(TAG, Log.DEBUG)) {
				Log2.debug(TAG, "addItem(" + ((Component) item).getName()
						+ " - " + item);
			}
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
	public String getName2() {
		return "mfe.component";
	}
}
