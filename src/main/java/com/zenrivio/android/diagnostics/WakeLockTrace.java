/*
 * Trace of type WakeLock whose fixed id is "WakeLock-" plus the given wake lock's identity hash.
 */
package com.zenrivio.android.diagnostics;

import android.os.PowerManager;

public class WakeLockTrace extends TraceEvent {

	public WakeLockTrace(String component, String name, PowerManager.WakeLock wakeLock) {
		super("WakeLock", component, name, "WakeLock-" + System.identityHashCode(wakeLock));
	}
	
	
}
