/*
 * Stand-in for the maker's native scan engine (not available): a small working engine in Java that
 * scans apps, files and data against a signature list shipped as data (assets/mcs/vsm.sdb), and
 * updates that list from a local file or an update server URL.
 */
package com.zenrivio.engine;

/**
 * One engine setting: 9 = update from a local file, 18 = signature (SDB) URL, 19 = engine binary
 * URL, 41 = update profile callback, 30 = the package name of a scanned package.
 */
public class ConfigAtom {
    public static final int UPDATE_FILE = 9;
    public static final int PACKAGE_NAME = 30;
    public static final int SDB_URL = 18;
    public static final int BINARY_URL = 19;
    public static final int PROFILE_CB = 41;

    private final int id;
    private final Object value;

    public ConfigAtom(int id, Object value) {
        this.id = id;
        this.value = value;
    }

    public int getId() {
        return id;
    }

    public Object getValue() {
        return value;
    }
}
