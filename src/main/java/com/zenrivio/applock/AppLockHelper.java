package com.zenrivio.applock;

import com.zenrivio.applock.watch.AppLockStore;
import com.zenrivio.monitor.TopAppMonitor;

/**
 * Interface provides hook functionality for the app lock manager.
 */
public interface AppLockHelper {

    /**
     * Read once in AppLockManager's constructor, so it must be non-null and stay the same
     * instance.
     */
    AppLockStore getLockedAppSet();

    /**
     * Called when the given top app gets locked.
     */
    boolean tryLock(TopAppMonitor.TopAppState topApp);

    /**
     * Indicate that an app has been unlocked
     * @param packageName package that was unlocked
     */
    void onAppUnlocked(String packageName);

    /**
     * @return true if it is considered unlocked
     */
    boolean isUnlocked(TopAppMonitor.TopAppState topApp);

    /**
     * Check if app can be exempted from locking
     * @param topApp the top app to check for exemption
     * @return true if it is considered exempted
     */
    boolean isExempt(TopAppMonitor.TopAppState topApp);
}
