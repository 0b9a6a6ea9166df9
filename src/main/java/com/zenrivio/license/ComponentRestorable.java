package com.zenrivio.license;

/**
 * A component that restores its state when the licence changes.
 */
public interface ComponentRestorable extends LicenseObserver {
}
