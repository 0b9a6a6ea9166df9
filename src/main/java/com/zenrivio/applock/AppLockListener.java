package com.zenrivio.applock;

import com.zenrivio.monitor.TopAppMonitor;

/**
 * Interface for listener objects on the AppLockManager.
 */
public interface AppLockListener {
    /**
     * Notification that the given app has been locked.
     * @param topApp the top app that has been locked.
     */
    void onAppLocked(TopAppMonitor.TopAppState topApp);

    /**
     * Notification that the given app has been unlocked.
     * @param packageName the package that has been unlocked.
     */
    void onAppUnlocked(String packageName);
}
