package com.ixsarix.taskScheduler;

import android.content.Context;

import com.ixsarix.managers.RequestManager;
import com.ixsarix.managers.ServerResponseListener;

/**
 * ManagedTask - a scheduled task that sends commands to the server through a
 * RequestManager and receives the server's reply as a ServerResponseListener.
 */
abstract public class ManagedTask extends ScheduledTask implements ServerResponseListener {
	/**
	 * Subclasses send commands through it. Server replies come back to this task as the listener.
	 */
	protected RequestManager manager;

	public ManagedTask(Context context) {
		super(context);
		manager = new RequestManager(context, null, this); // no session
	}
}
