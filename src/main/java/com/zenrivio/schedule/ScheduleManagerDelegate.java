/*
 * Forwards ScheduleManager calls to the framework item registered as mfe.schedule, which is looked
 * up once at construction. If no item is found, each call logs a warning and does nothing, and
 * get3 returns null.
 */
package com.zenrivio.schedule;

import android.content.Context;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.android.framework.FrameworkManager;

public final class ScheduleManagerDelegate implements ScheduleManager {

	private ScheduleManager delegate;

	public ScheduleManagerDelegate(final Context context) {
		// Throws ClassCastException if the item found does not implement ScheduleManager; an item
		// registered after construction is never picked up.
		delegate = (ScheduleManager)FrameworkManager.getInstance(context).findItem("mfe.schedule");
		if (null == delegate) {
			Log2.warn("ScheduleManagerDelegate", "Implementation not found.");
		}
	}

	@Override
	public void delete(String name) {
		if (null != delegate) {
			delegate.delete(name);
		} else {
			Log2.warn("ScheduleManagerDelegate", "delete() do nothing.");
		}
	}

	@Override
	public void set2(String name, ScheduleTrigger trigger, ScheduleReminder reminder) {
		if (null != delegate) {
			delegate.set2(name, trigger, reminder);
		} else {
			Log2.warn("ScheduleManagerDelegate", "set() do nothing.");
		}
	}

	@Override
	public Schedule get3(String name) {
		Schedule retval = null;

		if (null != delegate) {
			retval = delegate.get3(name);
		} else {
			Log2.warn("ScheduleManagerDelegate", "get() returing null.");
		}

		return retval;
	}

}
