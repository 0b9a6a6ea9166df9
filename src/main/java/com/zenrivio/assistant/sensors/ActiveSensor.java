/*
 * Tracks whether the optimization mode keyed "manual" is currently active and notifies registered
 * StateListener objects when that flag flips. start() subscribes this object to every device named
 * in the mode's settings, so each device state change re-reads the flag through refreshActive().
 * stop() removes those subscriptions. Listener callbacks are posted through TaskExecutor rather
 * than run on the caller's thread, and they are posted only on a real change. setContext() must be
 * called before start(), stop() or refresh(), since each of them passes the stored context to
 * OptimizationManager.
 */
package com.zenrivio.assistant.sensors;

import android.content.Context;

import com.zenrivio.android.collect.ListItemStore;
import com.zenrivio.android.collect.TaskExecutor;
import com.zenrivio.batteryadvisor.device.DeviceManager;
import com.zenrivio.batteryadvisor.device.DeviceState;
import com.zenrivio.batteryadvisor.device.DeviceStateListener;
import com.zenrivio.batteryadvisor.newmode.ModeSetting;
import com.zenrivio.batteryadvisor.newmode.OptimizationManager;
import com.zenrivio.batteryadvisor.newmode.OptimizationMode;

public class ActiveSensor implements SensorSource, DeviceStateListener {

    private Context context;

    /**
     * Starts false, so a first refresh that finds the mode active counts as a change and notifies
     * listeners.
     */
    private boolean active = false;
    private boolean started = false;
    private ListItemStore<StateListener> listeners;

    public ActiveSensor() {
        listeners = new ListItemStore<StateListener>();
    }

    /**
     * Compares before assigning so repeated refreshes with the same answer post nothing; e.g.
     * false then true posts one notification, and a second true posts none.
     */
    private synchronized void setActive(boolean active) {
        if (this.active != active) {
            this.active = active;
            TaskExecutor.post(new Runnable() {

                @Override
                public void run() {
                    for (StateListener listener : listeners.getItems()) {
                        listener.onStateChanged();
                    }
                }
            });
        }
    }

    private synchronized void refreshActive() {
        OptimizationManager manager = OptimizationManager.getInstance(context);
        setActive(manager.isModeActive("manual"));
    }

    @Override
    public String getKey() {
        return "sensors";
    }

    public void setContext(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public void addListener(StateListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    @Override
    public void onDeviceStateChanged(DeviceState state) {
        refreshActive();
    }

    @Override
    public void refresh() {
        refreshActive();
    }

    @Override
    public void removeListener(StateListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void pause() {

    }

    @Override
    public synchronized void start() {
        // The started guard makes repeated start() calls harmless; without it each call would add
        // this listener to every device again, and one device change would then refresh several
        // times.
        if (!started) {
            started = true;
            OptimizationManager manager = OptimizationManager.getInstance(context);

            OptimizationMode mode = manager
                    .getMode("manual");
            if (mode != null) {
                for (ModeSetting setting : mode.getSettings()) {
                    DeviceManager.getInstance(context).getDevice(setting.deviceId)
                            .addListener(this);
                }
            }
            // Reads the current state once right away, so the flag is correct without waiting for
            // a device change.
            refreshActive();
        }
    }

    @Override
    public synchronized void stop() {
        if (started) {
            started = false;
            OptimizationManager manager = OptimizationManager.getInstance(context);

            OptimizationMode mode = manager
                    .getMode("manual");
            // Unsubscribes from the same devices start() walked, as long as the mode's settings
            // have not changed in between.
            if (mode != null) {
                for (ModeSetting setting : mode.getSettings()) {
                    DeviceManager.getInstance(context).getDevice(setting.deviceId)
                            .removeListener(this);
                }
            }
        }
    }

    public synchronized boolean isActive() {
        return active;
    }
}
