package com.zenrivio.scanreport;

/**
 * A threat as the scan log recorded it: when, and the log's text naming it.
 */
public class ThreatEntry {
    public final long timestamp;
    public final String name;

    public ThreatEntry(long timestamp, String name) {
        this.timestamp = timestamp;
        this.name = name;
    }
}
