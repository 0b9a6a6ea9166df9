/*
 * Gives Module implementations a shared base that keeps the application context, supplies no-op
 * start and stop, and tracks an initialized flag that only reload sets. Subclasses call
 * checkInitialized to compare that flag with what they expect; on a mismatch it logs a warning
 * with a stack trace and returns false.
 */
package com.zenrivio.android.framework;

import android.content.Context;
import android.util.Log;

import com.zenrivio.android.diagnostics.Log2;

/**
 * Base class for Internal framework.
 */
public abstract class BaseFrameworkItem implements Module {
    private final Context context;
    /**
     * Written by reload and read by checkInitialized, possibly on different threads, hence
     * volatile; nothing here sets it back to false.
     */
    private volatile boolean initialized = false;

    public BaseFrameworkItem(Context context) {
        // Keeping the application context rather than the one passed in stops a long-lived module
        // from holding on to a shorter-lived context.
        this.context = context.getApplicationContext();
    }

    @Override
    public void start() {
        // Do nothing
    }

    /**
     * Returns true only when the flag equals expectInitialized; e.g. calling with true before
     * reload has run logs a warning and returns false.
     */
    protected final boolean checkInitialized(boolean expectInitialized) {
        boolean initialized = true;
        if (this.initialized != expectInitialized) {
            if (Log2.isLoggable("GenericDelegable", Log.WARN)) {
                Log2.warn("GenericDelegable", "initializationCheck(), expected: " + expectInitialized + " but is: " + !expectInitialized, new Exception(getName2() + " initializationCheck()"));
            }
            initialized = false;
        }
        return initialized;
    }

    @Override
    public void stop() {
        // Do nothing
    }

    protected final Context getContext() {
        return context;
    }

    @Override
    public void reload() {
        // Called by the manager's dependency initializer during initialize, after which
        // checkInitialized(true) passes.
        initialized = true;
    }
}
