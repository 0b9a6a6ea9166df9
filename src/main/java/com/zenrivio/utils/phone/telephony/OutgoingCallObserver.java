/*
 * Base OutgoingCallListener that joins the shared manager on construction, at priority 0 unless
 * given, and lets every outgoing call pass. release must be called to unregister and drop the
 * manager reference.
 */
package com.zenrivio.utils.phone.telephony;

import android.content.Context;

public class OutgoingCallObserver  implements OutgoingCallManager.OutgoingCallListener {

    protected final com.zenrivio.utils.refcount.RefHolder<OutgoingCallManager> manager;
    protected final int priority;

    public OutgoingCallObserver(Context context) {
        this(context, 0);
    }

    public OutgoingCallObserver(Context context, int priority) {
        this.priority = priority;
        manager = OutgoingCallManager.getInstance(context);
        manager.get().addListener(this);
    }

    @Override
    public int getPriority() {
        return this.priority;
    }

    @Override
    public boolean handleOutgoingCall(String number) {
        return true;
    }

    public void release() {
        manager.get().removeListener(this);
        manager.release();
    }
    
    /**
     * Only effective when called from within handleOutgoingCall, while the manager's abort window
     * is open.
     */
    public void abortCall() {
        manager.get().abortCall();
    }

}
