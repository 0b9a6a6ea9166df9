/*
 * Hands out increasing connection ids that persist across process restarts through
 * SharedPreferences, and separately holds a "last" and a "current" id that callers set and read.
 */
package com.zenrivio.android.wifi.impl.Utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.atomic.AtomicLong;

/**
 * create connect id
 */
public class WifiConnectId {
    private static final String IS_CONNECT_ID = "__com.zenrivio.wifi.engine.oas.wificonnectid";

    /**
     * Zero means the counter has not yet been seeded from preferences in this process.
     */
    private static final AtomicLong connectId = new AtomicLong(0);
    private static final AtomicLong lastConnectId = new AtomicLong(0);
    private static final AtomicLong currentConnectId = new AtomicLong(0);

    public static long getLastConnectId() {
        return lastConnectId.get();
    }

    /**
     * Seeds from the stored value on first use, then increments atomically, e.g. stored 41 with an
     * unseeded counter returns 42 and leaves 42 in memory.
     */
    public static long nextConnectId(Context context) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(IS_CONNECT_ID,
                Context.MODE_PRIVATE);
        long initValue, nextValue;

        do {
            // getCurrentValue
            initValue = connectId.get();
            long baseValue = initValue;
            if (initValue == 0) {
                baseValue =  prefs.getLong(IS_CONNECT_ID, initValue);
            }
            nextValue = baseValue + 1;
            // Wraps to 1 instead of reaching Long.MAX_VALUE, so 0 is never handed out and keeps
            // meaning "unseeded".
            if (nextValue == Long.MAX_VALUE) {
                nextValue = 1;
            }

        } while (!connectId.compareAndSet(initValue, nextValue));
        // apply writes asynchronously; the in-memory counter is what later calls in this process
        // use.
        prefs.edit().putLong(IS_CONNECT_ID, nextValue).apply();
        
        return nextValue;
    }

    public static void setLastConnectId(long id) {
        lastConnectId.set(id);
    }

    public static long getCurrentConnectId() {
        return currentConnectId.get();
    }

    public static void setCurrentConnectId(long id) {
        currentConnectId.set(id);
    }
}
