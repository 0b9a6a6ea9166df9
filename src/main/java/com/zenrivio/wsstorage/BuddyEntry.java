package com.zenrivio.wsstorage;

/** One buddy of the contact list: field 0 the name, 1 the number, 2 "1" when confirmed or "0" while pending. */
public class BuddyEntry {

    private final String id;
    private final String[] fields;

    public BuddyEntry(String id, String name, String number, boolean confirmed) {
        this.id = id;
        this.fields = new String[] { name, number, confirmed ? "1" : "0" };
    }

    public String getId() {
        return id;
    }

    public String getValue(int index) {
        return fields[index];
    }

    public String getField(int index) {
        return fields[index];
    }
}
