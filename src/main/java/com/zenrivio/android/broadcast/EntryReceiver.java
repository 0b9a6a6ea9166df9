package com.zenrivio.android.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands every broadcast to BroadcastDispacther with getReceiverName() as the port; subclasses
 * adjust only the hooks, since onReceive is final.
 */
public class EntryReceiver extends BroadcastReceiver {
    /**
     * Returns the receiver name. The default implementation returns the class name.
     */

    protected String getReceiverName() {
        return getClass().getName();
    }

    /**
     * Returns if the receiver uses ordered broadcast.
     */
    protected boolean isOrdered(Context context, Intent intent){
        return false;
    }

    /**
     * Returns if WakeLock is needed.
     */
    protected boolean needsWakeLock(Context context, Intent intent) {
        return false;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        BroadcastDispacther.dispatch2(
                context,
                getReceiverName(),
                intent,
                isOrdered(context, intent),
                needsWakeLock(context,intent));
    }
}
