package com.zenrivio.batteryadvisor.device;

public interface DeviceStateListener {
    void onDeviceStateChanged(DeviceState state);
}
