package com.zenrivio.batteryadvisor.newmode;

import android.content.Context;

import com.zenrivio.batteryadvisor.control.SettingControlManager;

/**
 * Compares a group with the device, and applies it.
 */
public class OptimizationExecutor {
    private final Context context;

    OptimizationExecutor(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Returns the items of the group whose setting differs from the device now; with apply, sets
     * each of them and returns those the device took.
     */
    public OptimizationGroup execute(OptimizationGroup group, boolean apply) {
        OptimizationGroup changed = new OptimizationGroup(group.getName());
        SettingControlManager controls = SettingControlManager.getInstance(context);
        for (OptimizationItem item : group.getItems()) {
            SettingControlManager.Control control = controls.getControl(item.key);
            if (control == null || item.value == null || item.value.equals(control.get())) {
                continue;
            }
            if (!apply || control.apply(item.value)) {
                changed.addItem(item);
            }
        }
        return changed;
    }
}
