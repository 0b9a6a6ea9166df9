/*
 * A single reported event with a string timestamp, type, name and an optional string parameter
 * map, which EventReporter reads for error_id and extra info.
 */
package com.zenrivio.csp.internal.base.telemetry;

import java.util.HashMap;

public class RawEvent {
    private String timestamp;
    private HashMap<String,String> parameters;
    private String type;
    private String name;

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * The map is created on first use; a repeated key overwrites the earlier value.
     */
    public void addParameter(String key, String value) {
        if(this.parameters == null) {
            this.parameters = new HashMap<>();
        }
        this.parameters.put(key,value);
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Returns null both when no parameter was ever added and when the key is absent.
     */
    public String getParameter(String key) {
        if(this.parameters != null)
            return parameters.get(key);
        return null;
    }

    public HashMap<String, String> getParameters() {
        return parameters;
    }
}
