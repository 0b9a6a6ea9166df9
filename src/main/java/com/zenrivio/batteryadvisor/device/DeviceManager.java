package com.zenrivio.batteryadvisor.device;

import android.content.Context;

import com.zenrivio.batteryadvisor.control.SettingControlManager;

/**
 * The device settings the battery optimizer changes, by id ("bt", "wifi", "brightness", ...).
 */
public class DeviceManager {
    private static DeviceManager instance;
    private final Context context;

    private DeviceManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized DeviceManager getInstance(Context context) {
        // One instance per application: a new application (a new test) gets its own.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new DeviceManager(context);
        }
        return instance;
    }

    public SettingControlManager.Control getDevice(String deviceId) {
        return SettingControlManager.getInstance(context).getControl(deviceId);
    }
}
