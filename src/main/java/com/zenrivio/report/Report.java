package com.zenrivio.report;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A named event with text fields, passed to the report channels.
 */
public abstract class Report {
    private String name;
    private final Map<String, String> fields = new LinkedHashMap<String, String>();

    protected Report(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void putField(String key, String value) {
        fields.put(key, value);
    }

    public void put(String key, String value) {
        putField(key, value);
    }

    public void addField(String key, String value) {
        putField(key, value);
    }

    public void setField(String key, String value) {
        putField(key, value);
    }

    public String getField(String key) {
        return fields.get(key);
    }

    public Set<Map.Entry<String, String>> getFields() {
        return fields.entrySet();
    }

    public void clearFields() {
        fields.clear();
    }

    /** Called once before the report is dispatched. */
    public void prepare() {
    }

    /** A copy with the same name and fields. */
    public abstract Report copy();

    @Override
    public String toString() {
        return name + fields;
    }
}
