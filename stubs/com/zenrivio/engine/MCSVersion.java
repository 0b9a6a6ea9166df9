/*
 * Stand-in for the maker's native scan engine (not available): a small working engine in Java that
 * scans apps, files and data against a signature list shipped as data (assets/mcs/vsm.sdb), and
 * updates that list from a local file or an update server URL.
 */
package com.zenrivio.engine;

public class MCSVersion {
    private final String mcs;
    private final String xlm;
    private final String sdb;

    public MCSVersion(String mcs, String xlm, String sdb) {
        this.mcs = mcs;
        this.xlm = xlm;
        this.sdb = sdb;
    }

    public String getMCSVer() {
        return mcs;
    }

    public String getXLMVer() {
        return xlm;
    }

    public String getSDBVer() {
        return sdb;
    }
}
