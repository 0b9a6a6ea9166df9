package com.zenrivio.batteryadvisor.newmode;

public class BatteryMode {
    private final String name;

    public BatteryMode(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
