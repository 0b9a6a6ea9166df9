/*
 * Pairs a receiver with the intent filters it is registered under; the constructor throws
 * NullPointerException if either one is null.
 */
package com.zenrivio.broadcast;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;

import java.util.List;

class ReceiverEntry {

    final BroadcastReceiver receiver;
    final List<IntentFilter> filters;

    ReceiverEntry(BroadcastReceiver receiver, List filters) {
        if (receiver == null || filters == null) {
            throw new NullPointerException();
        }
        this.receiver = receiver;
        this.filters = filters;
    }
}
