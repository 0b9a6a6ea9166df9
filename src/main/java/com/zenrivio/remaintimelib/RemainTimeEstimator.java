package com.zenrivio.remaintimelib;

import android.content.Context;
import android.os.BatteryManager;
import android.os.PowerManager;

import com.zenrivio.remaintimelib.battery.BatteryInfo;
import com.zenrivio.remaintimelib.battery.BatteryRecorder;

/**
 * Turns battery readings into a remaining time. While discharging, the drain measured since the
 * charger was removed gives the rate; until at least one percent has gone, a default rate is used
 * and the time counts as estimated.
 */
public class RemainTimeEstimator {
    /** Six minutes per percent: ten hours for a full battery. */
    static final long DEFAULT_MS_PER_PERCENT = 6L * 60 * 1000;
    private static RemainTimeEstimator instance;
    private final Context context;
    private BatteryInfo last;
    private boolean batteryLow;

    private RemainTimeEstimator(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized RemainTimeEstimator getInstance(Context context) {
        // One instance per application: a new application (a new test) gets its own.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new RemainTimeEstimator(context);
        }
        return instance;
    }

    public synchronized void updateBatteryInfo(BatteryInfo info) {
        last = info;
        estimate();
    }

    public synchronized void setBatteryLow(boolean low) {
        batteryLow = low;
        RemainTimeManager.getInstance(context).onBatteryLow(low);
        estimate();
    }

    synchronized void estimate() {
        if (last == null) {
            return;
        }
        int percent = last.getPercent();
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        int mode = (pm != null && pm.isPowerSaveMode()) ? RemainTimeManager.MODE_POWER_SAVE
                : RemainTimeManager.MODE_NORMAL;
        boolean plugged = last.getPlugged() > 0;
        int chargeState;
        if (plugged) {
            chargeState = last.getStatus() == BatteryManager.BATTERY_STATUS_FULL
                    ? RemainTimeManager.CHARGE_STATE_FULL : RemainTimeManager.CHARGE_STATE_CHARGING;
        } else {
            chargeState = batteryLow ? RemainTimeManager.CHARGE_STATE_LOW
                    : RemainTimeManager.CHARGE_STATE_DISCHARGING;
        }
        long msPerPercent = DEFAULT_MS_PER_PERCENT;
        boolean measured = false;
        BatteryInfo unplugged = BatteryRecorder.getInstance(context).getLastRecord();
        if (!plugged && unplugged != null && unplugged.getPlugged() <= 0
                && unplugged.getLevel() > percent && last.getTime() > unplugged.getTime()) {
            msPerPercent = (last.getTime() - unplugged.getTime()) / (unplugged.getLevel() - percent);
            measured = true;
        }
        RemainTimeManager.getInstance(context).update(percent * msPerPercent, percent, chargeState,
                mode, measured);
    }
}
