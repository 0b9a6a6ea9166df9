package com.zenrivio.batteryadvisor.newmode;

import java.util.ArrayList;
import java.util.List;

/**
 * A named set of device settings that saves battery.
 */
public class OptimizationMode extends BatteryMode {
    private final List<ModeSetting> settings = new ArrayList<ModeSetting>();

    public OptimizationMode(String name, ModeSetting... settings) {
        super(name);
        for (ModeSetting s : settings) {
            this.settings.add(s);
        }
    }

    public List<ModeSetting> getSettings() {
        return settings;
    }
}
