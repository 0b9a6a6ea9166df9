/*
 * Receives outgoing-call broadcasts and hands the dialled number from EXTRA_PHONE_NUMBER to the
 * shared OutgoingCallManager. Aborting is enabled only around the dispatch, so listeners can
 * cancel the call synchronously but not afterwards. An exception is caught and logged as a
 * warning.
 */
package com.zenrivio.utils.phone.telephony;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.zenrivio.android.diagnostics.Log2;

public class OutgoingCallReceiver extends BroadcastReceiver {
    private static String TAG = "OutgoingCallReceiver";
    
    @Override
    public void onReceive(Context context, Intent intent) {
        OutgoingCallManager manager = OutgoingCallManager.getInstance(context).get();
        if (manager != null) {
            try {
                String extra = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
                manager.setAbortEnabled(true);
                manager.onOutgoingCall(this, extra);
                manager.setAbortEnabled(false);
            } catch (Exception e) {
                if (Log2.isLoggable(TAG, Log.WARN)) {
                    Log2.warn(TAG, "get string extra exception.");
                }
            }
        }
    }

}
