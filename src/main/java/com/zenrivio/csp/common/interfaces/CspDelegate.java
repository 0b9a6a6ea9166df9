package com.zenrivio.csp.common.interfaces;

/**
 * Told by the SDK when the device id changes.
 */
public interface CspDelegate {
    void onDeviceIdChange(String deviceId);
}
