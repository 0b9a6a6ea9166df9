/*
 * Plain holder of descriptive fields for an event batch: a name, bucket id, type, flushed flag, a
 * start and end time pair, and a string property map.
 */
package com.zenrivio.csp.internal.base.telemetry;

import java.util.HashMap;

public class EventMetadata {
    private String name;
    private String bucketId;
    private String type;
    private boolean flushed;
    /**
     * Both timestamps stay zero until a setter assigns them, and nothing here fixes their unit.
     */
    private long startTimestamp = 0;
    private long endTimestamp = 0;
    private HashMap<String,String> properties;

    public String getName() {
        return name;
    }

    public void setStartTimestamp(long startTimestamp) {
        this.startTimestamp = startTimestamp;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setFlushed(boolean flushed) {
        this.flushed = flushed;
    }

    public String getBucketId() {
        return bucketId;
    }

    public void setEndTimestamp(long endTimestamp) {
        this.endTimestamp = endTimestamp;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public boolean isFlushed() {
        return flushed;
    }

    public long getStartTimestamp() {
        return startTimestamp;
    }

    public long getEndTimestamp() {
        return endTimestamp;
    }

    /**
     * No setter or initializer for this map appears in the class, so callers must allow for a null
     * result.
     */
    public HashMap<String, String> getProperties() {
        return this.properties;
    }
}
