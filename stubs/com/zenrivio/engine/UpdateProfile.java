/*
 * Stand-in for the maker's native scan engine (not available): a small working engine in Java that
 * scans apps, files and data against a signature list shipped as data (assets/mcs/vsm.sdb), and
 * updates that list from a local file or an update server URL.
 */
package com.zenrivio.engine;

/**
 * What an update did: status 0 = updated, 1 = already up to date, -1 = download failed,
 * -2 = bad signature file, -3 = cancelled.
 */
public class UpdateProfile {
    private final int status;
    private final String oldVer;
    private final String newVer;

    public UpdateProfile(int status, String oldVer, String newVer) {
        this.status = status;
        this.oldVer = oldVer;
        this.newVer = newVer;
    }

    public int getUpdateStatus() {
        return status;
    }

    public String getOldVer() {
        return oldVer;
    }

    public String getNewVer() {
        return newVer;
    }

    /** What was updated: 1 = the engine, 2 = the signature list (DAT), the only one this engine updates. */
    public int getEntityType() {
        return 2;
    }
}
