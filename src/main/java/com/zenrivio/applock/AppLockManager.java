package com.zenrivio.applock;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;

import com.zenrivio.android.collect.TaskExecutor;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.android.diagnostics.TraceableRunnable;
import com.zenrivio.applock.watch.AppLockActions;
import com.zenrivio.applock.watch.AppLockMonitor;
import com.zenrivio.applock.watch.AppLockStore;
import com.zenrivio.monitor.TopAppMonitor;
import com.zenrivio.utils.PermissionUtil;

/**
 * General purpose implementation of single app locking
 */
public final class AppLockManager implements AppLockActions {
    private final Context context;
    private final Handler handler;
    private final AppLockStore dataSet;
    private final AppLockMonitor enforcer;
    private final AppLockHelper helper;
    private AppLockListener listener;
    private String lockedPackage;
    /**
     * Static and shared by all instances. Set on any temporary unlock, cleared when an app is
     * locked.
     */
    private static boolean unlocked = false;

    public AppLockManager(Context context, AppLockHelper helper) {
        this.context = context.getApplicationContext();
        this.handler = TaskExecutor.getHandler();
        this.helper = helper;
        this.dataSet = this.helper.getLockedAppSet();
        // The enforcer receives this manager as its AppLockActions.
        this.enforcer = new AppLockMonitor(this.context, 0, dataSet, this);
        return;
    }

    /**
     * Go to the home activity
     * @param context the context that start the activity
     */
    public static final void goToHome(Context context) {
        Intent i = new Intent(Intent.ACTION_MAIN);
        i.addCategory(Intent.CATEGORY_HOME);
        // NEW_TASK is required because the context may be an application context. Start failures
        // are ignored.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(i);
        } catch (Exception e) {}
    }

    /**
     * Notification that an app has been locked.
     * @param topApp the top app that has been locked
     */
    private final void onAppLocked(TopAppMonitor.TopAppState topApp) {
        // The tryLock result is ignored. The listener is called under this lock, so setListener
        // cannot swap it mid-call.
        helper.tryLock(topApp);
        synchronized (this) {
            if (null != listener) listener.onAppLocked(topApp);
        }
    }

    public static final boolean isUnlocked(){
        return unlocked;
    }
    /**
     * Is the package of this application itself locked
     * @return true if the own package is locked
     */
    private final boolean isOwnAppLocked() {
        return dataSet.isLocked(context.getPackageName());
    }

    /**
     * Check if the top application is exempted from locking
     * @param topApp top top application to lock if necessary
     * @return true if it is considered exempted
     */
    private final boolean isExempt(TopAppMonitor.TopAppState topApp) {
        return helper.isExempt(topApp);
    }

    /**
     * Start the lock enforcer
     */
    public void unlockAll() {
        enforcer.start();
    }

    /**
     * Stop the lock enforcer
     */
    public void lockAll() {
        enforcer.stop();
    }

    /**
     * Schedule an app locking check.
     * @param delay the delay in ms before the locking check will run
     */
    public void scheduleCheck(long delay) {
        // Removing the pending check first keeps at most one queued, and the newest delay wins.
        handler.removeCallbacks(checkTask);
        handler.postDelayed(checkTask, delay);
    }

    /**
     * Specify a listener to be notified for app locking events.  Only one listener can
     * be active at a time -- the old listener is dropped when a listener is set, even if the
     * listener being set is null.
     * @param listener the listener to be notified.
     */
    public void setListener(AppLockListener listener) {
        synchronized (this) {
            this.listener = listener;
        }
    }

    // Task to do the checking for when to lock the app
    private final Runnable checkTask =
            new TraceableRunnable("AppLockManager", "check") {
                @Override
                public void run() {
                    try {
                        TopAppMonitor.TopAppState topApp =
                                TopAppMonitor.getInstance(context).getTopAppState();

                        String packageName = topApp.topPackage;
                        if (packageName != null) {
                            Log2.warn("AppLockManager", "current top app " + packageName);
                            if(dataSet.isLocked(packageName) && !shouldClearLock(topApp)) {
                                String lockedPkg = null;
                                synchronized (AppLockManager.this) {
                                    // Relocks only the package already being locked, or this app
                                    // when it is itself locked. Any other locked top app just
                                    // clears lockedPackage.
                                    if (packageName.equals(lockedPackage)
                                            || (packageName.equals(context.getPackageName()) && isOwnAppLocked())) {
                                        lockedPkg = packageName;
                                    } else {
                                        lockedPackage = null;
                                    }
                                }
                                if (lockedPkg != null) {
                                    Log2.warn("AppLockManager", "lock " + packageName);
                                    lockApp(topApp);
                                    // This also cancels the 500 ms check lockApp just scheduled,
                                    // so a relock ends the check loop.
                                    handler.removeCallbacks(checkTask);
                                }
                            } else if(!dataSet.isLocked(packageName) && shouldClearLock(topApp)) {
                                Log2.warn("AppLockManager", "unlock " + packageName);
                                clearLock(packageName); // Unlock temporarily
                            }
                        }
                    } catch (Exception ex) {
                        Log2.warn("AppLockManager", "mLockCheckRunnable.run()", ex);
                        // Retries only after an error. The normal path schedules nothing.
                        scheduleCheck(500L);
                    }
                    return;
                }
            };

    // From AppLockActions
    @Override
    public boolean lockApp(TopAppMonitor.TopAppState topApp) {
        // SDK_INT >= 26 && don't have overlay permission.
        if (Build.VERSION.SDK_INT >= 26 && !PermissionUtil.canDrawOverlays(context)) {
            // On API 26+ without overlay permission, nothing is locked and no follow-up check is
            // scheduled.
            return false;
        }
        boolean checkResult = false;
        if (isExempt(topApp)) {// Is locking exempted for the package name
            return checkResult;
        }
        String packageName = topApp.topPackage;
        long startTime = SystemClock.elapsedRealtime();
        synchronized (this) {
            // Set before onAppLocked so the next check recognises this package as the one being
            // locked.
            lockedPackage = packageName;
        }
        onAppLocked(topApp);

        AppLockManager.unlocked = false;

        scheduleCheck(500L);

        return(true);
    }

    @Override
    public void clearLock(String packageName) {
        unlockAppTemporarily(packageName, 0L);
    }

    /**
     * packageName must not be null. Everything runs under this lock, including the listener call.
     */
    public void unlockAppTemporarily(String packageName, long lockIntervalMs) {
        synchronized (this) {
            helper.onAppUnlocked(packageName);
            enforcer.setLockDelay(packageName, lockIntervalMs);
            unlocked = true;
            // Only unlocking the currently locked package clears it and cancels the pending check.
            if(packageName.equals(lockedPackage)) {
                lockedPackage = null;
                handler.removeCallbacks(checkTask);
            }

            if (null != listener) listener.onAppUnlocked(packageName);
        }
    }

    @Override
    public final boolean shouldClearLock(TopAppMonitor.TopAppState topApp) {
        return helper.isUnlocked(topApp);
    }
}
