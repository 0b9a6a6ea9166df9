package com.zenrivio.batteryadvisor.clouddata;

/**
 * When a cloud client runs: interval 0 daily, 1 weekly, from startHour plus a random part of
 * randomRange.
 */
public class ScheduleConfig {
    public final int interval;
    public final int startHour;
    public final int randomRange;
    public boolean enabled;

    public ScheduleConfig(int interval, int startHour, int randomRange, boolean enabled) {
        this.interval = interval;
        this.startHour = startHour;
        this.randomRange = randomRange;
        this.enabled = enabled;
    }
}
