/*
 * Stand-in for the maker's native scan engine (not available): a small working engine in Java that
 * scans apps, files and data against a signature list shipped as data (assets/mcs/vsm.sdb), and
 * updates that list from a local file or an update server URL.
 */
package com.zenrivio.engine;

/**
 * A named environment value, e.g. XM_HOME (the engine's home folder).
 */
public class ConfigEnvAtom extends ConfigAtom {
    public static final int ENV = 1;
    private final String name;

    public ConfigEnvAtom(String name, String value) {
        super(ENV, value);
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
