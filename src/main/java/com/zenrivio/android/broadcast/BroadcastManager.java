/*
 * Declares the broadcast operations that BroadcastManagerDelegate forwards: registering and
 * sending are keyed by a string id, and sendBroadcast2 also takes an ordered flag and a final
 * receiver.
 */
package com.zenrivio.android.broadcast;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;

public interface BroadcastManager {
    /**
     * Registers a receiver.
     */
    void registerReceiver2(String id, BroadcastReceiver receiver, IntentFilter filter);

    /**
     * Unregisters a receiver.
     */
    void unregisterReceiver2(BroadcastReceiver receiver);

    /**
     * Sends a broadcast.
     */
    void sendBroadcast2(String id, Intent intent,
                       boolean isOrderedBroadcast, BroadcastReceiver finalReceiver);

}
