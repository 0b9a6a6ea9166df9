package com.zenrivio.batteryadvisor.device;

/**
 * The value a device setting was just given.
 */
public class DeviceState {
    public final String deviceId;
    public final Object value;

    public DeviceState(String deviceId, Object value) {
        this.deviceId = deviceId;
        this.value = value;
    }
}
