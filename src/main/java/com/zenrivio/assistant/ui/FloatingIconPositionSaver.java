/*
 * Persists the floating icon's left and bottom coordinates, with one pair for landscape and
 * another for every other orientation. updatePosition records the newest values and reposts itself
 * on the executor's handler. A burst of updates before the handler runs therefore ends in one
 * write of the latest position. updatePosition and run share one lock, so the orientation and both
 * coordinates are saved as a matching set.
 */
package com.zenrivio.assistant.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;

import com.zenrivio.android.collect.TaskExecutor;
import com.zenrivio.assistant.storage.AssistantStorage;

class FloatingIconPositionSaver implements Runnable {
	private Context appContext;
	private volatile int left;
	private volatile int bottom;
	private volatile int orientation;
	private Handler handler = TaskExecutor.getHandler();

	public FloatingIconPositionSaver(Context context) {
		appContext = context.getApplicationContext();
	}

	private void saveIconPosition(int orientation, int left, int bottom) {
		// Any orientation other than landscape, including undefined, uses the portrait keys.
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			AssistantStorage.putInt(appContext, "float_icon_landscape_l", left);
			AssistantStorage.putInt(appContext, "float_icon_landscape_b", bottom);
		} else {
			AssistantStorage.putInt(appContext, "float_icon_portrait_l", left);
			AssistantStorage.putInt(appContext, "float_icon_portrait_b", bottom);
		}
	}

	/**
	 * Returns defaultValue when no position has been saved for that orientation.
	 */
	int loadLeft(int orientation, int defaultValue) {
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			return AssistantStorage.getInt(appContext, "float_icon_landscape_l", defaultValue);
		}
		return AssistantStorage.getInt(appContext, "float_icon_portrait_l", defaultValue);
	}

	int loadBottom(int orientation, int defaultValue) {
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			return AssistantStorage.getInt(appContext, "float_icon_landscape_b", defaultValue);
		}
		return AssistantStorage.getInt(appContext, "float_icon_portrait_b", defaultValue);
	}

	public void updatePosition(int orientation, int left, int bottom) {
		synchronized (this) {
			this.orientation = orientation;
			this.left = left;
			this.bottom = bottom;
			// Removing the earlier pending post keeps at most one save queued at a time.
			handler.removeCallbacks(this);
			handler.post(this);
		}
	}

	@Override
	public void run() {
		int localOrientation;
		int localLeft;
		int localBottom;
		synchronized (this) {
			localOrientation = this.orientation;
			localLeft = this.left;
			localBottom = this.bottom;
		}
		saveIconPosition(localOrientation, localLeft, localBottom);
	}
}
