/*
 * Reacts to orientation sensor callbacks, which arrive only after enable() inherited from
 * OrientationEventListener. Each callback posts a check to the UI thread handler, and the check
 * compares the configuration's orientation with the last value seen. Listeners hear only real
 * changes and receive the configuration orientation, not the sensor angle.
 */
package com.zenrivio.floatingwindow;

import android.content.Context;
import android.util.Log;
import android.view.OrientationEventListener;

import com.zenrivio.android.collect.ListItemStore;
import com.zenrivio.android.collect.UiThread;
import com.zenrivio.android.diagnostics.Log2;

public class ScreenOrientationMonitor extends OrientationEventListener {
	/**
	 * Last configuration orientation seen; it is seeded at construction, so the first check
	 * reports only an actual change.
	 */
	private int orientation2;
	private final ListItemStore<OrientationListener> orientation = new ListItemStore<OrientationListener>();
	private Context context;

	public ScreenOrientationMonitor(Context context) {
        super(context);

        this.context = context.getApplicationContext();
        orientation2 = this.context.getResources().getConfiguration().orientation;
    }

	private void scheduleOrientationCheck() {
		UiThread.getHandler().post(new Runnable() {

			@Override
			public void run() {
				checkOrientation();
			}
		});
	}

	private void checkOrientation() {
		if (context != null) {
			int curOrientation = context.getResources().getConfiguration().orientation;

			if (orientation2 != curOrientation) {
				orientation2 = curOrientation;

				notifyListeners();

				if (Log2.isLoggable("ScreenOrientationMonitor", Log.DEBUG)) {
					Log2.debug("ScreenOrientationMonitor", "detect orientation changed... mScreenOrientation = " + orientation2);
				}
			}
		}
	}

	private void notifyListeners() {
		for (OrientationListener l : orientation.getItems()) {
			l.onOrientation(orientation2);
		}
	}

	public static interface OrientationListener {
		void onOrientation(int orientation);
	}

	public int getOrientation() {
		return (orientation2);
	}

	public void addListener(OrientationListener l) {
		orientation.add(l);
	}

	public void removeListener(OrientationListener l) {
		orientation.remove(l);
	}

    @Override
    public void onOrientationChanged(int orientation) {
        // A single rotation can produce many callbacks; each one only schedules a check, and every
        // check after the first finds no difference.
        scheduleOrientationCheck();
    }
}
