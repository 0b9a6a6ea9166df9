package com.zenrivio.batteryadvisor.estimate;

import android.content.Context;

import com.zenrivio.batteryadvisor.control.SettingControlManager;
import com.zenrivio.remaintimelib.RemainTimeManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Estimates the battery time that new device settings gain. Each switch turned off saves a fixed
 * share of the drain; a shorter screen timeout and a lower brightness save in proportion.
 */
public class TimeEstimator {
    private static final Map<String, Double> SWITCH_SHARE = new HashMap<String, Double>();
    static {
        SWITCH_SHARE.put("bt", 0.03);
        SWITCH_SHARE.put("wifi", 0.05);
        SWITCH_SHARE.put("data", 0.08);
        SWITCH_SHARE.put("sync", 0.04);
        SWITCH_SHARE.put("vibrate", 0.01);
    }

    private static TimeEstimator instance;
    private final Context context;

    private TimeEstimator(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized TimeEstimator getInstance(Context context) {
        // One instance per application: a new application (a new test) gets its own.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new TimeEstimator(context);
        }
        return instance;
    }

    /** The milliseconds gained by giving the device these setting values. */
    public long estimate(Map<String, Object> items) {
        double saved = 0;
        SettingControlManager controls = SettingControlManager.getInstance(context);
        for (Map.Entry<String, Object> e : items.entrySet()) {
            SettingControlManager.Control control = controls.getControl(e.getKey());
            Object now = control == null ? null : control.get();
            if (now == null || e.getValue() == null || now.equals(e.getValue())) {
                continue;
            }
            if (SWITCH_SHARE.containsKey(e.getKey())) {
                if (Boolean.TRUE.equals(now) || Integer.valueOf(1).equals(now)) {
                    saved += SWITCH_SHARE.get(e.getKey());
                }
            } else {
                int from = ((Number) now).intValue();
                int to = ((Number) e.getValue()).intValue();
                if (to < from) {
                    saved += ("brightness".equals(e.getKey()) ? 0.2 * (from - to) / 255.0 : 0.05 * (from - to) / from);
                }
            }
        }
        saved = Math.min(saved, 0.9);
        return (long) (RemainTimeManager.getInstance(context).getRemainingMillis() * saved / (1 - saved));
    }
}
