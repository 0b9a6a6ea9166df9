/*
 * Task trace whose id joins type, name and current thread id, so begin and end ids match only on
 * the same thread.
 */
package com.zenrivio.android.diagnostics;

public class TaskTrace extends TraceEvent {
	
	public static final String TYPE_TASK = "Task";

	public TaskTrace(String component, String name) {
		super(TYPE_TASK, component, name, null);
	}
	
	@Override
	public String getId() {
		return getType() + "-" + getName() + "-" + Thread.currentThread().getId();
	}

}
