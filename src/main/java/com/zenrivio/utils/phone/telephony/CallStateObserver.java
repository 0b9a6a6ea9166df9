/*
 * Base CallStateListener that registers itself with the shared monitor on construction, at
 * priority 0 unless given, and allows every call state. Subclasses override the allow methods to
 * veto. release must be called to unregister and drop the monitor reference.
 */
package com.zenrivio.utils.phone.telephony;

import android.content.Context;

public class CallStateObserver implements
	CallStateMonitor.CallStateListener{

    private final com.zenrivio.utils.refcount.RefHolder<CallStateMonitor> managerRef;
    private Object lock = new Object();
    private final int priority;

	public CallStateObserver(Context context) {
	    this(context, 0);
    }
    
	public CallStateObserver(Context context, int priority) {
        this.priority = priority;
		synchronized (lock) {
			managerRef = CallStateMonitor.getInstance(context);
			managerRef.get().addListener(this);
		}
	}
	
	@Override
	public int getPriority() {
		return this.priority;
	}

	public void setSilentRing(boolean value) {
		synchronized (lock) {
			if (managerRef.get() != null)
				managerRef.get().setSilentRing(value);
		}
	}
	
    /**
     * Returns false when the holder yields no monitor; otherwise it reports the result of the
     * monitor's endCall2.
     */
    public boolean endCall3() {
    	boolean result = false;
    	
		synchronized (lock) {
			if (managerRef.get() != null)
				result = managerRef.get().endCall2();
		}
		
		return result;
    }
    
	@Override
	public boolean allowRinging(String incomingNumber) {
		return true;
	}

	/**
	 * Unregisters before releasing the holder, so the monitor can no longer call back into this
	 * observer after its reference is gone.
	 */
	public void release() {
		synchronized (lock) {
			managerRef.get().removeListener(this);
			managerRef.release();
		}
    }

	@Override
	public boolean allowOffhook(String incomingNumber) {
	    return true;
	}

	@Override
	public boolean allowIdle(String incomingNumber) {
	    return true;
	}

}
