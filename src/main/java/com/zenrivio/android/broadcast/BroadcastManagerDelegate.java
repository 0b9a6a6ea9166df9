/*
 * Forwards BroadcastManager calls to the framework item named mfe.bc, which is looked up through
 * FrameworkManager and cached in a static field once found, so later instances skip the lookup. A
 * failed lookup is not cached and is retried by the next instance. Without an implementation, each
 * call logs a warning and does nothing, except that sendBroadcast2 still runs finalReceiver so a
 * caller waiting on it is released.
 */
package com.zenrivio.android.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.zenrivio.android.collect.UiThread;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.android.framework.FrameworkManager;

public class BroadcastManagerDelegate implements BroadcastManager {
    private static volatile BroadcastManager sharedManager;

    /**
     * Set only when the lookup fails; it is the context passed to finalReceiver in the fallback.
     */
    private Context appContext;
    private BroadcastManager manager;

    public BroadcastManagerDelegate(Context context) {
        manager = sharedManager;

        if (manager == null) {
            manager = (BroadcastManager) FrameworkManager.getInstance(context).findItem("mfe.bc");

            if (manager != null) {
                sharedManager = manager;
            } else {
                Log2.warn("BroadcastManagerDelegate", "Implementation not found.");
                appContext = context.getApplicationContext();
            }
        }
    }
    
    @Override
    public void unregisterReceiver2(BroadcastReceiver receiver) {
        if (manager != null) {
            manager.unregisterReceiver2(receiver);
        } else {
            Log2.warn("BroadcastManagerDelegate", "unregisterReceiver() do nothing.");
        }
    }

    @Override
    public void registerReceiver2(String id, BroadcastReceiver receiver, IntentFilter filter) {
        if (manager != null) {
            manager.registerReceiver2(id, receiver, filter);
        } else {
            Log2.warn("BroadcastManagerDelegate", "registerReceiver() do nothing.");
        }
    }

    @Override
    public void sendBroadcast2(final String id, final Intent intent,
            final boolean isOrderedBroadcast, final BroadcastReceiver finalReceiver) {

        if (manager != null) {
            manager.sendBroadcast2(id, intent, isOrderedBroadcast, finalReceiver);
        } else {
            if (finalReceiver != null) {
                // Posted to the UI thread with the original intent, so a waiting caller, such as
                // BroadcastDispacther's ResultWaiter, returns promptly instead of timing out.
                UiThread.post(new Runnable() {
                    @Override
                    public void run() {
                        finalReceiver.onReceive(appContext, intent);
                    }
                });
            }

            Log2.warn("BroadcastManagerDelegate", "sendBroadcast() do nothing.");
        }
    }
}
