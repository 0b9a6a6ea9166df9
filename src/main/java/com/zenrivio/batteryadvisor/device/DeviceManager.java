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
        if (instance == null) {
            instance = new DeviceManager(context);
        }
        return instance;
    }

    public SettingControlManager.Control getDevice(String deviceId) {
        return SettingControlManager.getInstance(context).getControl(deviceId);
    }
}
