package com.zenrivio.remaintimelib.battery;

/**
 * One battery reading taken from an ACTION_BATTERY_CHANGED broadcast, with the elapsed-realtime
 * at which it was taken.
 */
public class BatteryInfo {
    private int level;
    private int scale;
    private int plugged;
    private int status;
    private long time;

    public int getLevel() { return level; }
    public void setLevel(int level) { this.level = level; }
    public int getScale() { return scale; }
    public void setScale(int scale) { this.scale = scale; }
    public int getPlugged() { return plugged; }
    public void setPlugged(int plugged) { this.plugged = plugged; }
    public int getStatus() { return status; }
    public void setStatus(int status) { this.status = status; }
    public long getTime() { return time; }
    public void setTime(long time) { this.time = time; }

    /** The charge in percent, 0 to 100; the level itself when the scale is unknown. */
    public int getPercent() {
        return scale > 0 ? level * 100 / scale : level;
    }
}
