/*
 * Receives broadcasts and, once the EULA has been accepted, hands each non-null intent to a new
 * CSPSystemEventTask that turns it into a CSP event.
 */
package com.alvavo.csp.services;

import android.content.Context;
import android.content.Intent;

import com.alvavo.policy.PolicyManager;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.android.framework.PostponableReceiver;

public class CSPEventReceiver extends PostponableReceiver {

    private static final String TAG = "CSPEventReceiver";

    @Override
    protected void handleBroadcast(Context context, Intent intent) {
        if (intent == null) {
            Log2.debug(TAG, "Intent null");
            return;
        }
        // The EULA check runs before any task is created, so nothing CSP-related starts on a
        // device where the EULA is still pending.
        boolean isEulaAccepted = PolicyManager.getInstance2(context).isEulaAccepted();
        if (!isEulaAccepted) {
            Log2.debug(TAG, "Eula not accepted, csp service will not be started");
            return;
        }
        new CSPSystemEventTask(context, intent).execute();
    }
}
