/*
 * Callable base that is itself a Task trace, so TraceableFutureTask records its run.
 */
package com.zenrivio.android.diagnostics;

import java.util.concurrent.Callable;

public abstract class TaskCallable<V> extends TaskTrace implements Callable<V> {

	public TaskCallable(String component, String name) {
		super(component, name);
	}


}
