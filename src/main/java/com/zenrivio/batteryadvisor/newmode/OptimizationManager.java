package com.zenrivio.batteryadvisor.newmode;

import android.content.Context;

import com.zenrivio.batteryadvisor.control.SettingControlManager;
import com.zenrivio.remaintimelib.RemainTimeManager;
import com.zenrivio.remaintimelib.listener.RemainTimeListener;

import java.util.HashMap;
import java.util.Map;

/**
 * The battery modes ("semi_manual" for the one-tap optimize, "manual" for the items the user
 * picks) and the auto-extend, which follows the battery level through the remaining-time
 * updates and runs the "auto" rules of ActionManager.
 */
public class OptimizationManager implements RemainTimeListener {
    private static OptimizationManager instance;
    private final Context context;
    private final OptimizationExecutor executor;
    private final BatteryModeManager modeManager;
    private final Map<String, OptimizationMode> modes = new HashMap<String, OptimizationMode>();
    private boolean autoExtend;
    private int lastLevel = -1;

    private OptimizationManager(Context context) {
        this.context = context.getApplicationContext();
        executor = new OptimizationExecutor(this.context);
        modeManager = new BatteryModeManager(this.context, executor);
        modes.put("semi_manual", new OptimizationMode("semi_manual", new ModeSetting("bt", false),
                new ModeSetting("sync", false), new ModeSetting("vibrate", false),
                new ModeSetting("timeout", 30000), new ModeSetting("brightness", 76)));
        modes.put("manual", new OptimizationMode("manual", new ModeSetting("bt", false),
                new ModeSetting("wifi", false), new ModeSetting("data", false), new ModeSetting("sync", false),
                new ModeSetting("vibrate", false), new ModeSetting("timeout", 15000),
                new ModeSetting("brightness", 25)));
    }

    public static synchronized OptimizationManager getInstance(Context context) {
        // One instance per application: a new application (a new test) gets its own.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new OptimizationManager(context);
        }
        return instance;
    }

    public void enable() {
        startAutoExtend();
    }

    public void disable() {
        stopAutoExtend();
    }

    public synchronized void startAutoExtend() {
        if (!autoExtend) {
            autoExtend = true;
            lastLevel = -1;
            RemainTimeManager.getInstance(context).addRemainTimeListener(this);
        }
    }

    public synchronized void stopAutoExtend() {
        autoExtend = false;
        RemainTimeManager.getInstance(context).removeRemainTimeListener(this);
    }

    @Override
    public void onTimeEstimated(long remainTime, int mode) {
        onLevel(RemainTimeManager.getInstance(context).getRemainingPercent());
    }

    @Override
    public void onTimeChanged(long remainTime, int mode) {
        onLevel(RemainTimeManager.getInstance(context).getRemainingPercent());
    }

    private synchronized void onLevel(int level) {
        if (!autoExtend || level == lastLevel) {
            return;
        }
        for (ActionEntry e : ActionManager.getInstance(context).getEntries("auto")) {
            if (e.getAction().isTriggered(lastLevel, level)) {
                if ("optimizeSave".equals(e.getName())) {
                    modeManager.apply(modes.get("semi_manual"));
                } else if ("restoreSave".equals(e.getName())) {
                    modeManager.restore();
                }
            }
        }
        lastLevel = level;
    }

    public OptimizationExecutor getExecutor() {
        return executor;
    }

    public BatteryModeManager getModeManager() {
        return modeManager;
    }

    public OptimizationMode getMode(String name) {
        return modes.get(name);
    }

    public OptimizationGroup getGroup(String name) {
        OptimizationMode mode = modes.get(name);
        if (mode == null) {
            return null;
        }
        OptimizationGroup group = new OptimizationGroup(name);
        for (ModeSetting s : mode.getSettings()) {
            group.addItem(new OptimizationItem(s.deviceId, s.value));
        }
        return group;
    }

    /** Whether the device has every readable setting of the mode. */
    public boolean isModeActive(String name) {
        OptimizationMode mode = modes.get(name);
        if (mode == null) {
            return false;
        }
        for (ModeSetting s : mode.getSettings()) {
            Object now = SettingControlManager.getInstance(context).getControl(s.deviceId).get();
            if (now != null && !now.equals(s.value)) {
                return false;
            }
        }
        return true;
    }
}
