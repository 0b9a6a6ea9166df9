/*
 * Keeps one shared, reference-counted hub that registers a high-priority SMS_RECEIVED receiver
 * while at least one SmsListener exists. It parses each broadcast's PDUs into SmsMessage objects
 * and passes them through the listeners in descending priority order. A listener can request an
 * abort, after which the receiver clears the result data and aborts the ordered broadcast.
 */
package com.zenrivio.utils.phone.telephony;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.util.Log;

import com.zenrivio.android.diagnostics.Log2;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.ListIterator;

class SmsReceiverManager implements com.zenrivio.utils.refcount.RefCounted {

    private static class SmsBroadcastReceiver extends BroadcastReceiver {
        private final WeakReference<SmsReceiverManager> managerRef;

        public SmsBroadcastReceiver(SmsReceiverManager smsManager) {
            managerRef = new WeakReference<SmsReceiverManager>(smsManager);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // A collected manager, missing extras or an "mfe" extra set to true all drop the
            // broadcast without dispatching.
            SmsReceiverManager smsManager = managerRef.get();
            if (smsManager == null)
                return;

            Bundle bundle = intent.getExtras();

            if (bundle == null) return;

            if (bundle.getBoolean("mfe", false)) {
                return;
            }

            Object[] pdus = (Object[]) bundle.get("pdus");

            if (pdus != null && pdus.length > 0) {
                // Each PDU becomes one SmsMessage, in order; a broadcast with no PDUs is ignored.
                SmsMessage[] smsmsg = new SmsMessage[pdus.length];
                for (int i = 0; i < pdus.length; i++) {
                    byte[] pdu = (byte[]) pdus[i];
                    smsmsg[i] = SmsMessage.createFromPdu(pdu);
                }

                // Reset before each dispatch, so an abort requested for an earlier broadcast does
                // not carry over to this one.
                smsManager.abortRequested = false;

                smsManager.onSmsReceived(smsmsg);

                // Checked only after every listener has run, so the abort applies to the whole
                // broadcast. A failing abort is logged rather than thrown.
                if (smsManager.abortRequested) {
                    try {
                        setResultData(null);
                        this.abortBroadcast();
                    } catch (Exception e) {
                        if (Log2.isLoggable("IncomingSmsHook", Log.WARN)) {
                            Log2.warn("IncomingSmsHook", "onReceive", e);
                        }
                    }
                }
            }
        }
    }

    public interface SmsListener {
        public int getPriority();

        public boolean handleSms(SmsMessage msgs[]);
    }

    private static SmsReceiverManager instance = null;
    private final LinkedList<SmsListener> callbacks =
            new LinkedList<SmsListener>();
    /**
     * Holds the manager weakly, so the registration does not by itself keep the manager alive.
     */
    private final BroadcastReceiver smsReceiver = new SmsBroadcastReceiver(this);
    private final Context appContext;
    /**
     * Volatile so that a request made by enableAbort on another thread is visible when onReceive
     * reads it.
     */
    private volatile boolean abortRequested = false;
    private int refCount = 0;

    protected SmsReceiverManager(Context context) {
        this.appContext = context.getApplicationContext();
    }

    public static com.zenrivio.utils.refcount.RefHolder<SmsReceiverManager> getInstance(Context context) {
        synchronized (SmsReceiverManager.class) {
            if (instance == null) {
                instance = new SmsReceiverManager(context);
            }
            return new com.zenrivio.utils.refcount.RefHolder<SmsReceiverManager>(instance);
        }
    }

    @Override
    public void release() {
        synchronized (SmsReceiverManager.class) {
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
     * Unregisters and clears only while callbacks remain, because removeListener already
     * unregisters when the list empties.
     */
    protected void stopListening() {
        if (!callbacks.isEmpty()) {
            appContext.unregisterReceiver(smsReceiver);
            callbacks.clear();
        }
    }

    /**
     * Inserts before the first entry of equal or lower priority, for example priority 3 into [5,
     * 3, 1] gives [5, 3(new), 3, 1]. The receiver is registered only when the list goes from empty
     * to one entry. Priority 1000 puts it ahead of lower-priority SMS receivers, and the
     * permission argument accepts broadcasts only from senders holding BROADCAST_SMS.
     */
    public void addListener(SmsListener callback) {
        synchronized (this) {
            if (!callbacks.contains(callback)) {
                ListIterator<SmsListener> iter = callbacks.listIterator();
                while (iter.hasNext()) {
                    if (callback.getPriority() >= iter.next().getPriority()) {
                        iter.previous();
                        break;
                    }
                }

                iter.add(callback);
                if (1 == callbacks.size()) {
                    IntentFilter filter =
                            new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
                    filter.setPriority(1000);
                    appContext.registerReceiver(smsReceiver, filter, "android.permission.BROADCAST_SMS", null);
                }
            }
        }
    }

    /**
     * Runs on the receiver's thread; a listener returning false stops the listeners after it.
     */
    protected void onSmsReceived(SmsMessage[] msg) {
        SmsListener[] listeners = getCallbacksSnapshot();
        if (listeners != null) {
            for (SmsListener listener : listeners) {
                if (!listener.handleSms(msg))
                    break;
            }
        }
    }

    @Override
    public void addRef() {
        synchronized (this) {
            refCount++;
        }
    }

    public void removeListener(SmsListener callback) {
        synchronized (this) {
            callbacks.remove(callback);
            if (callbacks.isEmpty())
                appContext.unregisterReceiver(smsReceiver);
        }
    }

    /**
     * Copies under the lock so that listeners can add or remove themselves during dispatch. It
     * returns null when empty, which onSmsReceived checks.
     */
    protected SmsListener[] getCallbacksSnapshot() {
        synchronized (this) {
            if (!callbacks.isEmpty())
                return callbacks.toArray(new SmsListener[callbacks.size()]);
            else
                return null;
        }
    }

    public void enableAbort() {
        this.abortRequested = true;
    }

    @Override
    public void finalize() throws Throwable {
        stopListening();
        super.finalize();
    }
}
