package com.zenrivio.batteryadvisor.newmode;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenrivio.batteryadvisor.control.SettingControlManager;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Applies a battery mode, keeping the settings it changed so that they can be restored.
 */
public class BatteryModeManager {
    public interface ModeListener {
        void onModeApply(int count, BatteryMode oldMode, BatteryMode newMode);
    }

    static final String RESTORE_STORAGE = "com.zenrivio.batteryadvisor.mode.restore";
    private final Context context;
    private final OptimizationExecutor executor;
    private final CopyOnWriteArrayList<ModeListener> listeners = new CopyOnWriteArrayList<ModeListener>();
    private BatteryMode current = new BatteryMode("normal");

    BatteryModeManager(Context context, OptimizationExecutor executor) {
        this.context = context.getApplicationContext();
        this.executor = executor;
    }

    public void addListener(ModeListener l) {
        listeners.addIfAbsent(l);
    }

    public void removeListener(ModeListener l) {
        listeners.remove(l);
    }

    public BatteryMode getCurrentMode() {
        return current;
    }

    private SharedPreferences restoreValues() {
        return context.getSharedPreferences(RESTORE_STORAGE, Context.MODE_PRIVATE);
    }

    /** Applies the mode; returns how many settings changed. */
    public synchronized int apply(OptimizationMode mode) {
        OptimizationGroup group = new OptimizationGroup(mode.getName());
        for (ModeSetting s : mode.getSettings()) {
            group.addItem(new OptimizationItem(s.deviceId, s.value));
        }
        SettingControlManager controls = SettingControlManager.getInstance(context);
        SharedPreferences.Editor saved = restoreValues().edit();
        for (OptimizationItem item : executor.execute(group, false).getItems()) {
            Object old = controls.getControl(item.key).get();
            if (old instanceof Boolean) {
                saved.putBoolean(item.key, (Boolean) old);
            } else if (old instanceof Integer) {
                saved.putInt(item.key, (Integer) old);
            }
        }
        saved.apply();
        int count = executor.execute(group, true).getItems().size();
        changeMode(count, mode);
        return count;
    }

    /** Gives back the settings that the last modes changed; returns how many. */
    public synchronized int restore() {
        if (restoreValues().getAll().isEmpty()) {
            return 0;
        }
        OptimizationGroup group = new OptimizationGroup("restore");
        for (java.util.Map.Entry<String, ?> e : restoreValues().getAll().entrySet()) {
            group.addItem(new OptimizationItem(e.getKey(), e.getValue()));
        }
        restoreValues().edit().clear().apply();
        int count = executor.execute(group, true).getItems().size();
        changeMode(count, new BatteryMode("normal"));
        return count;
    }

    private void changeMode(int count, BatteryMode mode) {
        BatteryMode old = current;
        current = mode;
        for (ModeListener l : listeners) {
            l.onModeApply(count, old, mode);
        }
    }
}
