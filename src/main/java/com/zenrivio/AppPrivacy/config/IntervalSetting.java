package com.zenrivio.AppPrivacy.config;

/**
 * When the scheduled privacy scan runs: type 1 = daily, 2 = weekly, other = paused; day is the day
 * of the week for a weekly scan, time the seconds after midnight; randomized moves an early daily
 * scan later in the day; value is the choice on the settings screen.
 */
public class IntervalSetting {
    public int type;
    public int day;
    public long time;
    public boolean randomized;
    public int value;

    @Override
    public String toString() {
        return "type = " + type + ", day = " + day + ", time = " + time + ", randomized = " + randomized;
    }
}
