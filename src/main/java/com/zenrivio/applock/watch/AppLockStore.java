/*
 * Holds the locked package set and per-package AppLockEntry records; observers register here, and
 * getLockCount decides whether monitors keep watching.
 */
package com.zenrivio.applock.watch;

import com.zenrivio.utils.ChangeObserver;

public interface AppLockStore {

    void startMonitoring();

    void registerObserver(ChangeObserver applockMonitor);

    void setExemptPackages(String[] packages);

    boolean isLocked(String pkg);

    int getLockCount();

    AppLockEntry getEntry(String topPackage);

    void unregisterObserver(ChangeObserver appLockMonitor);

    void setLockedPackages(String[] packages);

}
