/*
 * Rebuilds the monitor's per-SIM relays whenever the SIM state changes, so a newly inserted or
 * removed card changes which subscriptions are monitored.
 */
package com.zenrivio.utils.phone.telephony;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.app.BaseReceiver;

public class SimStateChangeReceiver extends BaseReceiver {

    @Override
    protected void handleBroadcast(Context context, Intent intent) {
        if (Log2.isLoggable("SimStateChangeReceiver", Log.DEBUG)) {
            Log2.debug("SimStateChangeReceiver", "handleBroadcast SIM_STATE_CHANGED");
        }
        CallStateMonitor.getInstance(context).get().resetListeners();
    }

}
