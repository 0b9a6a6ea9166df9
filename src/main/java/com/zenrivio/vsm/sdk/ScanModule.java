package com.zenrivio.vsm.sdk;

/**
 * The basic class of any scan module.
 */
public abstract class ScanModule {
    /**
     * Indicates if the module has been enabled.
     */
    protected static boolean enabled     = false;

    /**
     * Sets the active status of the module.
     * @param enabled true if the module is active, otherwise false.
     */
    protected void setEnabled(boolean enabled) {
        // enabled is static, so every ScanModule subclass shares this flag and the last call wins.
        // Only disabling triggers onStop.
        ScanModule.enabled = enabled;
        if (!enabled) {
            onStop();
        }
    }

    /**
     * Cancels all pending tasks to stop the service.
     * Called when the module is disabled.
     */
    protected abstract void onStop();

    /**
     * Gets if the module status is active.
     * @return true if the module is active, otherwise false.
     */
    protected boolean isEnabled2() {
        return enabled;
    }
}
