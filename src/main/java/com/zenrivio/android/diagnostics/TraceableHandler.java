/*
 * Chooses a trace for each message, starts it in EventTracker, runs normal handling and ends the
 * trace by id; any exception is logged and swallowed, so the end is still recorded.
 */
package com.zenrivio.android.diagnostics;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Handler that records a trace event around each dispatched message.
 */
public class TraceableHandler extends Handler {

    /**
     * Replaced by each setTrace() call and shared by all later messages.
     */
    private volatile EventTracker.TrackedEvent currentTrace = null;

	public TraceableHandler() {
		super();
	}

	public TraceableHandler(Looper looper) {
		super(looper);
	}

	public TraceableHandler(Looper looper, Callback callback) {
		super(looper, callback);
	}

	public void setTrace(String component, String name) {
		currentTrace = new TaskTrace(component, name);
	}

	@Override
	public void dispatchMessage(Message msg) {
		EventTracker.TrackedEvent trace = null;
		if (EventTracker.isRecording()) {
			Runnable callback = msg.getCallback();
			// A posted Runnable that is itself a tracked event takes precedence; otherwise the
			// trace from setTrace() is used, and if it is null nothing is recorded.
			trace = ((callback != null) && (callback instanceof EventTracker.TrackedEvent)) ? (EventTracker.TrackedEvent) callback : currentTrace;
			if (trace != null) {
				EventTracker.recordStart(trace);
			}
		}
		try {
			super.dispatchMessage(msg);
		} catch (Throwable t) {
			Log2.warn("TraceableHandler", "dispatchMessage()", t);
		}
		if (null != trace) {
			EventTracker.recordEnd(trace.getId());
		}
	}

}
