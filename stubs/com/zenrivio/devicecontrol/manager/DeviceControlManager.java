/*
 * Stand-in for the maker's device-control engine, which sets, per app, which devices (camera,
 * microphone, location, ...) it may use; that needs a system service of the device, which cannot be
 * had here. This plain stand-in keeps the engine's on/off state and an empty registry: no app is
 * registered with device settings on this device.
 */
package com.zenrivio.devicecontrol.manager;

import android.content.Context;
import android.util.SparseIntArray;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class DeviceControlManager {
    private static DeviceControlManager instance;

    /** The registered apps (by id) and, for each, its devices' values (1 allowed, 2 blocked). */
    private final Map<Integer, Map<Integer, Integer>> apps = new HashMap<Integer, Map<Integer, Integer>>();
    private final Map<String, Integer> appIds = new HashMap<String, Integer>();
    private final Set<Integer> set = new HashSet<Integer>();
    private boolean enabled = false;

    private DeviceControlManager() {
    }

    public static synchronized DeviceControlManager getInstance(Context context) {
        if (instance == null) {
            instance = new DeviceControlManager();
        }
        return instance;
    }

    public synchronized void start() {
        enabled = true;
    }

    public synchronized boolean isEnabled() {
        return enabled;
    }

    /** Forgets every registered app and setting. */
    public synchronized void clearAll() {
        apps.clear();
        appIds.clear();
        set.clear();
    }

    public synchronized Set<Integer> getAllRegisteredApps() {
        return new HashSet<Integer>(apps.keySet());
    }

    /** Whether the app or device with this id has a setting of its own. */
    public synchronized boolean isSet(int id) {
        return set.contains(id);
    }

    public synchronized Map<Integer, Integer> getDevicesSet(int app) {
        Map<Integer, Integer> devices = apps.get(app);
        return devices == null ? new HashMap<Integer, Integer>() : new HashMap<Integer, Integer>(devices);
    }

    /** The devices' values of the app with this package, or null for an app that is not registered. */
    public synchronized SparseIntArray getDeviceStatus(String packageName) {
        Integer id = appIds.get(packageName);
        if (id == null) {
            return null;
        }
        SparseIntArray status = new SparseIntArray();
        for (Map.Entry<Integer, Integer> device : apps.get(id).entrySet()) {
            status.put(device.getKey(), device.getValue());
        }
        return status;
    }
}
