/*
 * Keeps one shared, reference-counted hub that passes outgoing-call numbers to listeners in
 * descending priority order. OutgoingCallReceiver enables aborting only while it dispatches a
 * broadcast through onOutgoingCall. During that window a listener can call abortCall, which clears
 * the result data of the receiver that delivered the broadcast. Unlike the other managers it
 * registers no receiver itself.
 */
package com.zenrivio.utils.phone.telephony;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.util.Log;

import com.zenrivio.android.diagnostics.Log2;

import java.util.LinkedList;
import java.util.ListIterator;

class OutgoingCallManager implements com.zenrivio.utils.refcount.RefCounted {

	public interface OutgoingCallListener {
        public int getPriority();

        public boolean handleOutgoingCall(String number);
    }

    private static OutgoingCallManager instance = null;
    private final LinkedList<OutgoingCallListener> callbacks =
            new LinkedList<OutgoingCallListener>();
    /**
     * The receiver handling the broadcast now being dispatched. abortCall sets it back to null
     * after use, so a broadcast is aborted at most once.
     */
    private BroadcastReceiver receiver = null;
    private boolean abortEnabled = false;
    private int refCount = 0;
    
    protected OutgoingCallManager(Context context) {
        
    }

    public static com.zenrivio.utils.refcount.RefHolder<OutgoingCallManager> getInstance(Context context) {
        synchronized (OutgoingCallManager.class) {
            if (instance == null) {
                instance = new OutgoingCallManager(context);
            }
            return new com.zenrivio.utils.refcount.RefHolder<OutgoingCallManager>(instance);
        }
    }

    @Override
    public void release() {
        synchronized (OutgoingCallManager.class) {
            synchronized (this) {
                if (--refCount == 0) {
                    stopListening();
                    if (this == instance)
                        instance = null;
                }
            }
        }
    }

    /**
     * Only clears the listener list, because there is no receiver to unregister here.
     */
    protected void stopListening() {
        if (!callbacks.isEmpty()) {
            callbacks.clear();
        }
    }
    
    /**
     * Stores the receiver before dispatch so that a listener calling abortCall inside
     * handleOutgoingCall can reach it. A listener returning false stops the later listeners.
     */
    protected void onOutgoingCall(BroadcastReceiver br, String outgoingNumber) {
        OutgoingCallListener[] listeners = getCallbacksSnapshot();
        this.receiver = br;
        if (listeners != null) {
            for (OutgoingCallListener listener : listeners) {
                if (!listener.handleOutgoingCall(outgoingNumber))
                    break;
            }
        }
    }

    /**
     * Same descending-priority insertion as the other managers: adding priority 3 to [5, 3, 1]
     * gives [5, 3(new), 3, 1]. A callback already present is ignored.
     */
    public void addListener(OutgoingCallListener callback) {
        synchronized (this) {
            if (!callbacks.contains(callback)) {
                ListIterator<OutgoingCallListener> iter = callbacks.listIterator();
                while (iter.hasNext()) {
                    if (callback.getPriority() >= iter.next().getPriority()) {
                        iter.previous();
                        break;
                    }
                }

                iter.add(callback);
            }
        }
    }
    
    public void setAbortEnabled(boolean value) {
        this.abortEnabled = value;
    }

    @Override
    public void addRef() {
        synchronized (this) {
            refCount++;
        }
    }

    public void removeListener(OutgoingCallListener callback) {
        synchronized (this) {
            callbacks.remove(callback);
        }
    }

    protected OutgoingCallListener[] getCallbacksSnapshot() {
        synchronized (this) {
            if (!callbacks.isEmpty())
                return callbacks.toArray(
                        new OutgoingCallListener[callbacks.size()]);
            else
                return null;
        }
    }
    
    /**
     * Does nothing outside the dispatch window set by OutgoingCallReceiver. Inside it, the stored
     * receiver's result data is set to null and the reference is dropped; any exception is logged
     * as a warning.
     */
    public void abortCall() {
        if (abortEnabled) {
            try {
                if (receiver != null) {
                    receiver.setResultData(null);
                    receiver = null;
                }
            } catch (Exception ex) {
                if (Log2.isLoggable("OutgoingCallHook", Log.WARN)) {
                    Log2.warn("OutgoingCallHook", "endCall", ex);
                }
            }
        }
    }
    
    @Override
    public void finalize() throws Throwable {
        stopListening();
        super.finalize();
    }
}
