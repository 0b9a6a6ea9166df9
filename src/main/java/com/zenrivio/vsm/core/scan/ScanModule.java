package com.zenrivio.vsm.core.scan;

import android.content.Context;

import com.zenrivio.vsm.sdk.ScanEventMgr;

/**
 * Scan module.
 */
public abstract class ScanModule {

    protected Context context = null;
    protected ScanEventMgr scanManager = null;
    /**
     * Subclasses change this inside their synchronized start()/stop(), but isEnabled() reads it
     * without locking.
     */
    protected boolean enabled = false;

    public ScanModule(Context context, ScanEventMgr scanManager) {
        // Keeps the application context, not the caller's, so the module does not hold on to the
        // component that created it.
        this.context = context.getApplicationContext();
        this.scanManager = scanManager;
    }

    /**
     * Start the module.
     */
    public abstract void start();

    /**
     * Stop the module.
     */
    public abstract void stop();

    /**
     * Get the feature name of the module.
     * @return feature name.
     */
    public abstract String getFeatureName();

    /**
     * Get the running state of the module.
     * @return true if the module started.
     */
    public boolean isEnabled() {
        return enabled;
    }
}
