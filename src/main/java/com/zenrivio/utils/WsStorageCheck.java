/*
 * Singleton ContextCondition that turns true once StateManager.isWatchConnectionOnce returns true
 * for the given context.
 */
package com.zenrivio.utils;

import android.content.Context;

import com.zenrivio.wsstorage.StateManager;

public class WsStorageCheck implements ContextCondition {
    private static WsStorageCheck instance = null;
    private Boolean supported = null;

    protected WsStorageCheck() {
    }

    public static synchronized ContextCondition getInstance() {
        if(instance == null) {
            instance = new WsStorageCheck();
        }

        return instance;
    }

    public synchronized boolean isEnabled(Context context) {
        if(this.supported == null) {
            StateManager stateManager = StateManager.getInstance(context);
            // A false answer is not cached, so later calls ask StateManager again. Only true is
            // remembered, and after that the method returns true without asking.
            if(!stateManager.isWatchConnectionOnce()) {
                return false;
            }

            this.supported = Boolean.valueOf(true);
        }

        return this.supported.booleanValue();
    }
}
