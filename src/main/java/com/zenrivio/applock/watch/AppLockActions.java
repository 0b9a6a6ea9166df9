package com.zenrivio.applock.watch;

import com.zenrivio.monitor.TopAppMonitor.TopAppState;

/**
 * AppLockMonitor calls these outside its state lock; lockApp's result is returned from
 * onTopAppChanged.
 */
public interface AppLockActions {
    /**
     * callback from AppLockMonitor to start locking an app
     */
    boolean lockApp(TopAppState topInfo);

    void clearLock(String packageName);

    boolean shouldClearLock(TopAppState appInfo);
}
