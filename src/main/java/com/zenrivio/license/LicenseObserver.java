package com.zenrivio.license;

/**
 * Told when the licence (its type, expiry or feature set) changes.
 */
public interface LicenseObserver {
    void onLicenseChanged();
}
