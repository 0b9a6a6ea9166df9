package com.zenrivio.remaintimelib;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.zenrivio.remaintimelib.listener.BatteryStateListener;
import com.zenrivio.remaintimelib.listener.RemainTimeListener;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the remaining battery time. While enabled it listens to the battery broadcasts through
 * BatteryInfoReceiver, and tells its listeners of each new time and battery state.
 */
public class RemainTimeManager {
    public static final int MODE_NORMAL = 0;
    public static final int MODE_POWER_SAVE = 2;
    public static final int CHARGE_STATE_DISCHARGING = 0;
    public static final int CHARGE_STATE_CHARGING = 1;
    public static final int CHARGE_STATE_LOW = 2;
    public static final int CHARGE_STATE_FULL = 3;

    private static RemainTimeManager instance;
    private final Context context;
    private final CopyOnWriteArrayList<RemainTimeListener> timeListeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<BatteryStateListener> stateListeners = new CopyOnWriteArrayList<>();
    private BatteryInfoReceiver receiver;
    private volatile long remainingMillis;
    private volatile int remainingPercent;
    private volatile int chargeState;
    private volatile int mode;

    private RemainTimeManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized RemainTimeManager getInstance(Context context) {
        // One instance per application: a new application (a new test) gets its own.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new RemainTimeManager(context);
        }
        return instance;
    }

    public synchronized void enable() {
        if (receiver == null) {
            receiver = new BatteryInfoReceiver();
            IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            filter.addAction(Intent.ACTION_BATTERY_LOW);
            filter.addAction(Intent.ACTION_BATTERY_OKAY);
            context.registerReceiver(receiver, filter);
        }
    }

    public synchronized void disable() {
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
    }

    /** Estimates again from the last reading, or from the sticky battery broadcast when none. */
    public void refresh() {
        Intent sticky = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (sticky != null) {
            new BatteryInfoReceiver().onReceive(context, sticky);
        }
        RemainTimeEstimator.getInstance(context).estimate();
    }

    void update(long millis, int percent, int state, int newMode, boolean measured) {
        boolean full = state == CHARGE_STATE_FULL && chargeState != CHARGE_STATE_FULL;
        remainingMillis = millis;
        remainingPercent = percent;
        chargeState = state;
        mode = newMode;
        for (RemainTimeListener l : timeListeners) {
            if (measured) {
                l.onTimeChanged(millis, newMode);
            } else {
                l.onTimeEstimated(millis, newMode);
            }
        }
        if (full) {
            for (BatteryStateListener l : stateListeners) {
                l.onBatteryFullyCharged();
            }
        }
    }

    void onBatteryLow(boolean low) {
        for (BatteryStateListener l : stateListeners) {
            l.onBatteryLowChanged(low);
        }
    }

    public long getRemainingMillis() {
        return remainingMillis;
    }

    public long getRemainingTime() {
        return remainingMillis;
    }

    public int getRemainingPercent() {
        return remainingPercent;
    }

    public int getChargeState() {
        return chargeState;
    }

    public boolean isCharging() {
        return chargeState == CHARGE_STATE_CHARGING || chargeState == CHARGE_STATE_FULL;
    }

    public int getMode() {
        return mode;
    }

    public void addRemainTimeListener(RemainTimeListener l) {
        timeListeners.addIfAbsent(l);
    }

    public void removeRemainTimeListener(RemainTimeListener l) {
        timeListeners.remove(l);
    }

    public void addBatteryStateListener(BatteryStateListener l) {
        stateListeners.addIfAbsent(l);
    }

    public void removeBatteryStateListener(BatteryStateListener l) {
        stateListeners.remove(l);
    }
}
