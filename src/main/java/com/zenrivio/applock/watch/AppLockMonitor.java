/*
 * Watches which app is in the foreground and decides when a locked app must be locked again. start
 * and stop toggle a started flag; syncMonitor, also run from onChanged when the store changes,
 * keeps a TopAppMonitor registration only while started and while the store holds locked packages.
 * On each foreground change, onTopAppChanged updates currentTask and lastTopApp under stateLock
 * and sets the relock time of the app being left. It then calls the AppLockActions callback
 * outside the lock to lock the new app or clear its lock. setLockDelay postpones relocking of a
 * package.
 */
package com.zenrivio.applock.watch;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.applock.AppLockManager;
import com.zenrivio.monitor.MonitorUtils;
import com.zenrivio.monitor.TopAppMonitor;
import com.zenrivio.monitor.TopAppMonitor.TopAppListener;
import com.zenrivio.monitor.TopAppMonitor.TopAppState;
import com.zenrivio.utils.ChangeObserver;

import java.util.ArrayList;
import java.util.List;

public class AppLockMonitor implements TopAppListener, ChangeObserver {

    /**
     * Lower bound applied to stored lock delays by setLockDelay; a mutable static, so every
     * monitor shares it.
     */
    public static long minLockIntervalMs = 300;

    /**
     * Home screen activities; going from one of these to an activity of this app, other than the
     * PIN activity, counts as a launch transition.
     */
    private static final List<String> homeActivities = new ArrayList<String>(2);
    static {
        homeActivities.add("com.zenrivio.modes.HomeActivity");
        homeActivities.add("com.quavevex.suite.AliasForHomeActivity");
    }

    /**
     * Target activities that do not count as a home transition.
     */
    private static final List<String> pinActivities = new ArrayList<String>(1);
    static {
        pinActivities.add("com.zenrivio.pinmanager.MainMenuPinActivity");
    }

    /**
     * Moving to this activity from within this app counts as a launch transition.
     */
    private final String notificationActivity = "com.zenrivio.app.NotificationsActivity";

    private final Context context;
    private final int userId;
    /**
     * Locked Package list
     */
    private final AppLockStore taskRegistry;
    /**
     * Receives lock and clear requests; it is only ever invoked outside stateLock.
     */
    private final AppLockActions callback;

    // current state
    private AppLockEntry currentTask;
    /**
     * Copy of the previous foreground state, used to find the activity that was on top before the
     * change.
     */
    private TopAppState lastTopApp;

    private boolean started = false;
    private boolean monitoring = false;

    /**
     * Guards started, monitoring, currentTask, lastTopApp and the delay fields of entries.
     */
    private final Object stateLock = new Object();

    public AppLockMonitor(Context context, int userId, AppLockStore taskRegistry,
            AppLockActions callback) {
        this.context = context.getApplicationContext();
        this.userId = userId;
        this.taskRegistry = taskRegistry;
        this.callback = callback;
    }

    /**
     * A true result forces a lock even when the package is unchanged; it is false whenever the app
     * being left has no locked entry or the new state is null.
     */
    private boolean isLaunchTransition(AppLockEntry oldApp, TopAppState oldTopState,
            TopAppState newTopState) {
        // Empty when the old state has no top activity, so it matches no list entry.
        String oldTopActivity = "";
        if (oldTopState != null && oldTopState.topTask != null
                && oldTopState.topTask.topActivity != null) {
            oldTopActivity = oldTopState.topTask.topActivity.getClassName();
        }
        String newTopActivity = MonitorUtils.getTopActivityName(context, newTopState, "");

        if (Log2.isLoggable("AppLocker", Log.DEBUG)) {
            Log2.debug("AppLocker", "oldTopActivity = " + oldTopActivity
                    + ", newTopActivity = " + newTopActivity);
        }

        boolean isLaunchTransition = false;
        if (oldApp != null && newTopState != null) {
            isLaunchTransition =
                    isNotificationTransition(oldApp.packageName, oldTopActivity,
                            newTopState.topPackage, newTopActivity)
                            || isHomeTransition(oldApp.packageName, oldTopActivity,
                                    newTopState.topPackage, newTopActivity);
        } else {
            Log2.warn("AppLocker", "oldApp or newApp is null");
        }

        return isLaunchTransition;
    }

    private boolean isNotificationTransition(String oldPkg, String oldActivity,
            String newPkg, String newActivity) {
        return context.getPackageName().equals(oldPkg) && context.getPackageName().equals(newPkg)
                && notificationActivity.equals(newActivity);
    }

    private boolean isHomeTransition(String oldPkg, String oldActivity,
            String newPkg, String newActivity) {
        // For example, HomeActivity to another activity of this app gives true, but HomeActivity
        // to MainMenuPinActivity gives false.
        return homeActivities.contains(oldActivity) && context.getPackageName().equals(newPkg)
                && !pinActivities.contains(newActivity);
    }

    /**
     * Start / stop monitoring for top app's based on previous and current state. </br>
     * Note:- Make sure that you call this method from under synchronized(stateLock) block.
     */
    private final TopAppState syncMonitor() {
        // Stays null unless this call starts monitoring.
        TopAppState info = null;
        if (started && taskRegistry.getLockCount() != 0 && !monitoring) {
            // registerListener2 returns the current foreground state, which seeds lastTopApp and
            // currentTask.
            info = TopAppMonitor.getInstance(context).registerListener2(this, userId);
            lastTopApp = new TopAppState(info);
            monitoring = true;
            currentTask = taskRegistry.getEntry(info.topPackage);
        } else if ((!started || taskRegistry.getLockCount() == 0) && monitoring) {
            TopAppMonitor.getInstance(context).unregisterListener(this);
            monitoring = false;
            currentTask = null;
        }
        return info;
    }

    public void start() {

        TopAppState info = null;
        synchronized (stateLock) {
            if (!started) {
                started = true;
                taskRegistry.registerObserver(this);
                info = syncMonitor();

                // manage delay if any
                long now = SystemClock.elapsedRealtime();
                // Locks the foreground app at start only if it is locked and its relock time has
                // passed, resetting its delay; otherwise info is dropped and nothing is locked.
                if (currentTask != null && now >= currentTask.relockTime) {
                    currentTask.lockDelay = 0;
                } else {
                    info = null;
                }
            } else {
                // ignore if already started
            }
        }
        if (info != null && info.topPackage != null) {
            // Called outside stateLock so the callback cannot run while the monitor's state is
            // held.
            callback.lockApp(info);
        }
    }

    /**
     * Use this to set delay for a given package. After we lock the app the delay is
     * reset.
     */
    public void setLockDelay(String pkg, long delayMs) {
        synchronized (stateLock) {
            AppLockEntry entry = taskRegistry.getEntry(pkg);
            if (entry != null) {
                if (delayMs > 0) {
                    // For example, 100 ms stores lockDelay 300 while relockTime becomes now + 100;
                    // zero or negative delays leave the entry unchanged but polling is still
                    // restarted.
                    entry.lockDelay = delayMs > minLockIntervalMs ? delayMs : minLockIntervalMs;
                    entry.relockTime = SystemClock.elapsedRealtime() + delayMs;
                }
                TopAppMonitor.getInstance(context).restartPolling(200);
            }
        }
    }

    @Override
    public void onChanged() {
        synchronized (stateLock) {
            if (started) {
                // A change in the store may add the first locked package or remove the last one,
                // so the registration is re-evaluated.
                syncMonitor();
            }
        }
    }

    public void stop() {
        synchronized (stateLock) {
            if (started) {
                started = false;
                taskRegistry.unregisterObserver(this);
                syncMonitor();
            }
        }
    }

    @Override
    public boolean onTopAppChanged(TopAppState newTopState) {

        if (Log2.isLoggable("AppLocker", Log.DEBUG)) {
            String app =
                    newTopState != null ? newTopState.topPackage : "null";
            Log2.debug("AppLocker", "onTopAppChanged appInfo " + app);
        }

        boolean samePackage;
        boolean isLaunchTransition;

        TopAppState info = null;

        synchronized (stateLock) {
            AppLockEntry oldApp = currentTask;
            // Null when the new foreground package is not locked.
            currentTask = taskRegistry.getEntry(newTopState.topPackage);
            isLaunchTransition =
                    isLaunchTransition(oldApp, lastTopApp, newTopState);

            // Only two locked entries for the same package count as the same; moving between two
            // unlocked apps counts as a change.
            samePackage = oldApp != null && currentTask != null
                    && oldApp.packageName.equals(currentTask.packageName);

            if (!samePackage || isLaunchTransition) {
                long now = SystemClock.elapsedRealtime();
                if (oldApp != null) {
                    // Leaving an app gives it a grace window: with lockDelay 5000 at now 10000,
                    // relockTime is 15000, so returning at 12000 does not relock.
                    oldApp.relockTime = now + oldApp.lockDelay;
                }
                // && binds tighter than ||: lock when the app is locked and due, or on a launch
                // transition while AppLockManager is not unlocked; lockDelay is reset so the next
                // departure gets no grace.
                if (currentTask != null && now >= currentTask.relockTime || isLaunchTransition && !AppLockManager.isUnlocked()) {
                    info = newTopState;
                    if (currentTask != null) {
                        currentTask.lockDelay = 0;
                    }
                }

                // Bypass activity
                if (newTopState != null && newTopState.topTask != null
                        && newTopState.topTask.topActivity != null
                        && "com.android.incallui.InCallActivity".equals(newTopState.topTask.topActivity.getClassName())) {
                    if (Log2.isLoggable("AppLocker", Log.DEBUG)) {
                        Log2.debug("AppLocker", "By pass activity " + newTopState.topTask.topActivity.getClassName());
                    }
                    // The in-call screen overrides any lock decision made above.
                    info = null;
                }
            }
            // Saved on every change, whatever the outcome, for the next transition check.
            lastTopApp = new TopAppState(newTopState);
        }

        boolean lockResult = false;
        if (info != null) {
            lockResult = callback.lockApp(info);
        } else if (!samePackage) {
            Log2.warn("AppLocker", "toLock = null");
            if (newTopState != null && newTopState.topPackage != null) {
                if (callback.shouldClearLock(newTopState)) {
                    callback.clearLock(newTopState.topPackage);
                }
            }
        }
        Log2.debug("AppLocker", "Locked = " + lockResult);
        // The callback's result, or false when no lock was requested.
        return lockResult;
    }
}
