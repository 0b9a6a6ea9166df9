/*
 * Stand-in for the maker's native scan engine (not available): a small working engine in Java that
 * scans apps, files and data against a signature list shipped as data (assets/mcs/vsm.sdb), and
 * updates that list from a local file or an update server URL.
 */
package com.zenrivio.engine;

public abstract class MCSEngineBase {
    public interface UpdateCB {
        /**
         * @return non-zero to cancel the update.
         */
        int reportCancel();

        /**
         * @param stage 0 while downloading, 1 while installing.
         */
        int reportStatus(int n, int len, int stage);
    }

    public interface ScanCB {
        void reportScanning(String name);
    }

    public interface UpdateProfileCB {
        void reportUpdateProfile(UpdateProfile profile);
    }
}
