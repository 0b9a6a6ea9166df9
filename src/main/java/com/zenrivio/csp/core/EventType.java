package com.zenrivio.csp.core;

/**
 * System events handed to the SDK through CoreApi.onReceive2.
 */
public enum EventType {
    INITIALIZE,
    NETWORK_AVAILABLE,
    DEVICE_REBOOT,
    LOCALE_CHANGE
}
