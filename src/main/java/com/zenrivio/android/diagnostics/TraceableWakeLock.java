/*
 * Wraps a system wake lock so that a trace begins when the lock goes from not held to held and
 * ends when it is no longer held.
 */
package com.zenrivio.android.diagnostics;

import android.content.Context;
import android.os.PowerManager;
import android.util.Log;

import com.zenrivio.android.utils.ReflectionUtils;

public class TraceableWakeLock extends WakeLockTrace {

	private final PowerManager.WakeLock wakeLock;
	
	public TraceableWakeLock(Context context, int levelAndFlags, String componentName, String name) {
		super(componentName, name, null);
        PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(levelAndFlags, name);
	}
	
	public void acquire2() {
        // Only an acquire of an unheld lock begins the trace, so nested reference-counted acquires
        // record one event.
        if (!wakeLock.isHeld()) {
        	begin();
        }
        wakeLock.acquire();		
	}
	
    public void acquireTimed(long timeout) {
        if (!wakeLock.isHeld()) {
        	begin();
        }
		wakeLock.acquire(timeout);

		// Warn when a timed acquire is used on a reference counted wake lock.
		if (Log2.isLoggable("TraceableWakeLock", Log.WARN)) {
			try {
				// Reads a private field by reflection; any failure, including a missing field,
				// skips the warning.
				Boolean isRefCounted = ((Boolean)ReflectionUtils.getFieldValue(wakeLock, "mRefCounted"));
				if (isRefCounted) {
					Log2.warn("TraceableWakeLock", "Invoking acquire(long) on a reference counted wake lock("
							                      + getComponent() + ":" + getName() + ")",
							  new Exception("stack"));
				}
			}
			catch (Exception e) {
			}
		}
    }

	public void setReferenceCounted(boolean value) {
		wakeLock.setReferenceCounted(value);
	}
	
    public void release() {
        wakeLock.release();
        // With reference counting each release lowers the count, and the trace ends only once the
        // lock is no longer held.
        if (!wakeLock.isHeld()) {
        	end();
        }
    }
    
    public boolean isHeld() {
    	return wakeLock.isHeld();
    }

	@Override
	public String getId() {
		// Overridden because the constructor passes a null wake lock to the parent, so the stored
		// id does not name this lock; begin and end both use this id.
		return getType() + "-" + System.identityHashCode(wakeLock);
	}
}
