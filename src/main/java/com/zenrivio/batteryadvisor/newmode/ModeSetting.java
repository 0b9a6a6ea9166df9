package com.zenrivio.batteryadvisor.newmode;

/**
 * The value a battery mode gives one device.
 */
public class ModeSetting {
    public final String deviceId;
    public final Object value;

    public ModeSetting(String deviceId, Object value) {
        this.deviceId = deviceId;
        this.value = value;
    }
}
