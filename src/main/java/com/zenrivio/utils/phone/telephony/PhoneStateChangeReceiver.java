/*
 * On SDK 23 and later, each phone-state broadcast asks the shared CallStateMonitor to report a
 * license change when no call listeners are registered. On earlier versions the broadcast is only
 * logged.
 */
package com.zenrivio.utils.phone.telephony;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.app.BaseReceiver;

public class PhoneStateChangeReceiver extends BaseReceiver {
    
    private static final String TAG = PhoneStateChangeReceiver.class.getSimpleName();
    private final int minSdkVersion = 23;
    
    @Override
    protected void handleBroadcast(Context context, Intent intent) {
        if (Log2.isLoggable(TAG, Log.DEBUG)) {
            Log2.debug(TAG, "handleBroadcast PHONE_STATE");
        }
        if (Build.VERSION.SDK_INT >= minSdkVersion) {
            CallStateMonitor.getInstance(context).get().onAllListenersRemoved();
        }
    }

}
