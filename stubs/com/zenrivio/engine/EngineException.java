/*
 * Stand-in for the maker's native scan engine (not available): a small working engine in Java that
 * scans apps, files and data against a signature list shipped as data (assets/mcs/vsm.sdb), and
 * updates that list from a local file or an update server URL.
 */
package com.zenrivio.engine;

public class EngineException extends Exception {
    private final int code;

    public EngineException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
