/*
 * Runnable base that is itself a Task trace.
 */
package com.zenrivio.android.diagnostics;

public abstract class TraceableRunnable extends TaskTrace implements Runnable {

	public TraceableRunnable(String component, String name) {
		super(component, name);
	}

}
