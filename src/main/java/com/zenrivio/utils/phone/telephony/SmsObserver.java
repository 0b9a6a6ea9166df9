/*
 * Base SmsListener that registers with the shared SmsReceiverManager on construction, at priority
 * 0 unless given, and passes every message on. release must be called to unregister and drop the
 * reference.
 */
package com.zenrivio.utils.phone.telephony;

import android.content.Context;
import android.telephony.SmsMessage;

public class SmsObserver implements SmsReceiverManager.SmsListener {

    private final com.zenrivio.utils.refcount.RefHolder<SmsReceiverManager> manager;
    private final int priority;

    public SmsObserver(Context context) {
        this(context, 0);
    }

    public SmsObserver(Context context, int priority) {
        this.priority = priority;
        manager = SmsReceiverManager.getInstance(context);
        manager.get().addListener(this);
    }

    @Override
    public int getPriority() {
        return priority;
    }

    @Override
    public boolean handleSms(SmsMessage[] msg) {
        return true;
    }

    public void release() {
        manager.get().removeListener(this);
        manager.release();
    }

    /**
     * Only sets a flag: the manager aborts the current SMS broadcast after all listeners have run,
     * so this has effect only when called during handleSms.
     */
    public void abortSms() {
        manager.get().enableAbort();
    }
}
