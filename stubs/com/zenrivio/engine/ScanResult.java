/*
 * Stand-in for the maker's native scan engine (not available): a small working engine in Java that
 * scans apps, files and data against a signature list shipped as data (assets/mcs/vsm.sdb), and
 * updates that list from a local file or an update server URL.
 */
package com.zenrivio.engine;

/**
 * The engine's verdict on one object: a detection name and type (e.g. "trojan", "pup.adware"), or
 * both null when clean.
 */
public class ScanResult {
    private final String name;
    private final String type;

    public ScanResult(String name, String type) {
        this.name = name;
        this.type = type;
    }

    public boolean isInfected() {
        return name != null;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }
}
