package com.zenrivio.mdm.connmgr;

/**
 * A threat found by a scan, as a device-management client hears of it.
 */
public class Threat {
    public final long timestamp;
    public final String type;
    public final String name;

    public Threat(long timestamp, String type, String name) {
        this.timestamp = timestamp;
        this.type = type;
        this.name = name;
    }
}
