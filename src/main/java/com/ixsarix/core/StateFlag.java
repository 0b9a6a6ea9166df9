/*
 * Mutable on/off flag that starts disabled; enable and disable set it, isEnabled reads it, and
 * none of them synchronize.
 */
package com.ixsarix.core;

public class StateFlag {
    private boolean enabled = false;

    public StateFlag() {
        this.enabled = false;
    }

    public void enable() {
        this.enabled = true;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public void disable() {
        this.enabled = false;
    }
}
