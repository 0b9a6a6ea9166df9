package com.zenrivio.applock;

import com.zenrivio.applock.watch.AppLockEntry;

/**
 * A locked app as stored (its row in the locked apps table, -1 before it is stored) and whether it
 * is installed now.
 */
class LockedApp extends AppLockEntry {
    long rowId;
    boolean installed;

    LockedApp(String packageName) {
        this(packageName, -1);
    }

    LockedApp(String packageName, long rowId) {
        super(packageName);
        this.rowId = rowId;
    }
}
