/*
 * Tracks a usage timestamp for installed apps in an AppUsageStore and, on request, adds package
 * info and storage sizes to those entries. Timestamps are written when TopAppMonitor reports a new
 * top app (while enabled) and when a package is added. Package add and remove changes sent through
 * queueAppAdded and queueAppRemoved go onto a concurrent queue. A single background task drains
 * that queue, updates the store, and notifies listeners from a snapshot of the listener list.
 * Storage sizes come from StorageStatsManager on API 26 and up. Below that they come from a
 * reflective getPackageSizeInfo call, and the caller blocks until the callback delivers the
 * result.
 */
package com.zenrivio.cleaner.app;

import android.annotation.TargetApi;
import android.app.usage.StorageStats;
import android.app.usage.StorageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.os.Build;
import android.os.storage.StorageManager;
import android.text.TextUtils;
import android.util.Log;

import com.zenrivio.android.collect.TaskExecutor;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.android.diagnostics.TraceableRunnable;
import com.zenrivio.monitor.TopAppMonitor;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public class AppUsageManager implements TopAppMonitor.TopAppListener {
    private AppUsageStore appUsageStore = null;
    private List<AppUsageListener> listeners = null;
    private AppUsageReceiver usageReceiver;
    private TopAppMonitor topAppMonitor;
    private Context appContext = null;
    /**
     * Written by the legacy size callback and read after waitForStats returns; getAppSizeLegacy
     * holds the lock on this, so only one legacy request uses it at a time.
     */
    private PackageStats lastStats = null;
    private Object statsLock = new Object();
    /**
     * True while a legacy size request is outstanding; set in getAppSizeLegacy, cleared in
     * notifyStatsReady, and waited on under statsLock.
     */
    private boolean statsPending = false;
    private boolean topAppRegistered = false;
    private Object queueLock = new Object();
    /**
     * True while a drain task is scheduled or running, so only one task drains the queue at a
     * time; the check-and-set happens under queueLock so two callers cannot both start one.
     */
    private AtomicBoolean draining = new AtomicBoolean(false);
    private final ConcurrentLinkedQueue<PendingChange> queue =
            new ConcurrentLinkedQueue<PendingChange>();

    private class PendingChange {
        boolean isAdded;
        String packageName;
    }

    public AppUsageManager(Context context) {
        appUsageStore = new AppUsageStore(context);
        listeners = new ArrayList<AppUsageListener>();
        topAppMonitor = TopAppMonitor.getInstance(context);
        appContext = context.getApplicationContext();
        usageReceiver = new AppUsageReceiver(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        // Package broadcasts carry a package: data URI, and a filter with actions but no matching
        // scheme would not receive them.
        filter.addDataScheme("package"); // scheme is required
        appContext.registerReceiver(usageReceiver, filter);
    }

    private PackageStats getPackageStats(PackageManager pm, String pkg) {
        // Below API 26 sizes come from the reflective legacy path, which can return null; from 26
        // on, queryStorageStats always returns an object.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O ? getAppSizeLegacy(pm, pkg) :
                queryStorageStats(pkg);
    }

    private void completeUsageInfo(PackageManager pm, AppUsageInfo info) {
        try {
            fillPackageInfo(info, pm);
        } catch (Exception e) {
            Log2.debug("AppManager", "", e);
        }

        if (info.packageInfo != null) {
            long time = info.packageInfo.firstInstallTime;
            // A stored time older than the app's first install is discarded. For example, a stored
            // usageTime of 1000 with firstInstallTime 5000 removes the stored entry and sets
            // usageTime to 5000.
            if (time > info.usageTime) {
                appUsageStore.removeUsage(info.packageName);
                info.usageTime = time;
                if (Log2.isLoggable("AppManager", Log.DEBUG)) {
                    Log2.debug("AppManager", "Install time replaced. pkg: " + info.packageName);
                }
            }
        }

        if (Log2.isLoggable("AppManager", Log.DEBUG)) {
            Log2.debug("AppManager",
                    "completeUsageInfo pkg: " + info.packageName + " time:" + String.valueOf(
                            info.usageTime));
        }
    }

    private PackageStats getAppSizeLegacy(PackageManager pm, final String pkg) {
        synchronized (this) {
            if (Log2.isLoggable("AppManager", Log.DEBUG)) {
                Log2.debug("AppManager", "getAppSize in the pkg is " + pkg);
            }

            // Resetting the result and marking the request pending before the invoke makes
            // waitForStats block until this request's callback runs, not an earlier one.
            lastStats = null;
            statsPending = true;
            try {
                Class<?>[] clzz = {String.class, IPackageStatsObserver.class};
                Method mthd = pm.getClass().getMethod("getPackageSizeInfo", clzz);
                mthd.invoke(pm, new Object[]{pkg, new IPackageStatsObserver.Stub() {
                    @Override
                    public void onGetStatsCompleted(PackageStats pStats, boolean succeeded) {
                        // Stats are copied only if they belong to the requested package. Otherwise
                        // an empty PackageStats for pkg is stored, so the method returns non-null
                        // once a callback has run.
                        if (pStats != null && TextUtils.equals(pkg, pStats.packageName)) {
                            lastStats = new PackageStats(pStats);
                        } else {
                            lastStats = new PackageStats(pkg);
                        }
                        notifyStatsReady();
                        if (Log2.isLoggable("AppManager", Log.DEBUG)) {
                            Log2.debug("AppManager", "getcompleted! the pkg is " + pkg +
                                    ", the size info is " + String.valueOf(lastStats) +
                                    "succeeded  is " + succeeded);
                        }
                    }
                }});
                // If the reflective call throws, execution skips this wait and jumps to a catch,
                // and lastStats stays null.
                waitForStats();
            } catch (NoSuchMethodException e) {
                Log2.debug("AppManager", "", e);
            } catch (IllegalAccessException e) {
                Log2.debug("AppManager", "", e);
            } catch (IllegalArgumentException e) {
                Log2.debug("AppManager", "", e);
            } catch (InvocationTargetException e) {
                Log2.debug("AppManager", "", e.getTargetException());
            }

            if (Log2.isLoggable("AppManager", Log.DEBUG)) {
                Log2.debug("AppManager", "getAppSize out the pkg is " + pkg + ", the size info " +
                        "is " + lastStats);
            }

            return lastStats;
        }
    }

    private void scheduleQueueDrain() {
        synchronized (queueLock) {
            if (draining.get()) {
                return;
            }

            draining.set(true);
        }

        TraceableRunnable task = new TraceableRunnable("MC", "check") {
            @Override
            public void run() {
                // Size is checked again on each pass, so changes enqueued while the task is
                // running are handled in the same run.
                while (queue.size() != 0) {
                    PendingChange change = queue.poll();
                    if (change != null) {
                        if (change.isAdded) {
                            onPackageAdded(change.packageName);
                        } else {
                            onPackageRemoved(change.packageName);
                        }
                    }
                }

                draining.set(false);
            }
        };
        TaskExecutor.execute(task);
    }

    private void waitForStats() {
        synchronized (statsLock) {
            // The loop guards against spurious wakeups; an interrupt is logged and the wait
            // continues until the flag clears.
            while (statsPending) {
                try {
                    statsLock.wait();
                } catch (InterruptedException e) {
                    Log2.debug("AppManager", "", e);
                }
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.O)
    private PackageStats queryStorageStats(String packageName) {
        //adding android 8 support to get code, data and cache size
        StorageStatsManager storageStatsManager =
                (StorageStatsManager) appContext.getSystemService(
                        Context.STORAGE_STATS_SERVICE);
        StorageStats storageStats = null;
        try {
            // Any exception leaves storageStats null, so the result below holds only the package
            // name with zero sizes.
            storageStats = storageStatsManager.queryStatsForPackage(
                    StorageManager.UUID_DEFAULT, packageName, android.os.Process.myUserHandle());
        } catch (Exception e) {
            // Ignored.
        }

        PackageStats stats = new PackageStats(packageName);

        // Only internal storage sizes are filled in; all external sizes stay zero.
        if (storageStats != null) {
            stats.codeSize = storageStats.getAppBytes();
            stats.externalCodeSize = 0;
            stats.cacheSize = storageStats.getCacheBytes();
            stats.externalCacheSize = 0;
            stats.externalObbSize = 0;
            stats.externalMediaSize = 0;
            stats.dataSize = storageStats.getDataBytes();
            stats.externalDataSize = 0;
        }
        return stats;
    }

    private void notifyStatsReady() {
        synchronized (statsLock) {
            statsPending = false;
            statsLock.notifyAll();
        }
    }

    public List<AppUsageInfo> getInstalledAppUsage(List<String> packageList) {
        List<AppUsageInfo> usageList = appUsageStore.loadUsage(packageList);
        // With an empty request list the stored result is returned as is, without a
        // PackageManager.
        if (packageList.size() > 0) {
            PackageManager pm = null;
            try {
                pm = appContext.getPackageManager();
            } catch (Exception e) {
                Log2.debug("AppManager", "", e);
            }

            if (Log2.isLoggable("AppManager", Log.INFO)) {
                if (pm == null) {
                    Log2.debug("AppManager", "getInstalledAppUsage(): pm is null");
                }
            }

            if (pm != null) {
                completeUsageInfoList(pm, usageList);

                // The missing-package search runs only when the counts differ. For example,
                // requesting [a, b, c] when the store holds a and c gives 3 versus 2, so b gets a
                // new entry that takes its time from completeUsageInfo.
                if (packageList.size() != usageList.size()) {
                    for (String pn : packageList) {
                        boolean found = false;
                        if (usageList.size() > 0) {
                            for (AppUsageInfo usage : usageList) {
                                if (pn.equals(usage.packageName)) {
                                    found = true;
                                    break;
                                }
                            }
                        }

                        if (!found) {
                            AppUsageInfo info = new AppUsageInfo();
                            info.packageName = pn;
                            completeUsageInfo(pm, info);
                            usageList.add(info);
                        }
                    }
                }
            }
        }
        return usageList;
    }

    public void enable() {
        Log2.debug("AppManager", "Enabled.");

        synchronized (this) {
            if (!topAppRegistered) {
                Log2.debug("AppManager", "add top app observer");
                // The topAppRegistered check, under the lock on this, makes repeated enable calls
                // register only once; disable clears it under the same lock.
                topAppMonitor.registerListener2(this, 101);
                topAppRegistered = true;
            }
        }
    }


    void completeUsageInfoList(PackageManager pm, List<AppUsageInfo> uilist) {
        if (uilist != null && uilist.size() > 0) {
            for (AppUsageInfo inf : uilist) {
                completeUsageInfo(pm, inf);
            }
        }
    }


    public void addListener(AppUsageListener listener) {
        synchronized (listeners) {
            // Null and already-registered listeners are ignored, so each listener is notified at
            // most once per event.
            if (listener != null && !listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }


    void fillPackageInfo(AppUsageInfo appUsageInfo, PackageManager pm) throws
            PackageManager.NameNotFoundException {

        appUsageInfo.packageInfo = pm.getPackageInfo(appUsageInfo.packageName, 0);
        appUsageInfo.packageStats = this.getPackageStats(pm, appUsageInfo.packageName);
    }

    public void onPackageRemoved(String pkgName) {
        appUsageStore.removeUsage(pkgName);
        List<AppUsageListener> lListeners = null;
        synchronized (listeners) {
            // Listeners are called on a snapshot outside the lock, so a callback can add or remove
            // listeners without deadlock or concurrent modification.
            lListeners = new ArrayList<AppUsageListener>(listeners);
        }

        if (lListeners.size() > 0) {
            ArrayList<String> pkgList = new ArrayList<String>();
            pkgList.add(pkgName);
            for (AppUsageListener listener : lListeners) {
                listener.onAppsRemoved(pkgList);
            }
        }
    }

    public void disable() {
        Log2.debug("AppManager", "disabled.");
        synchronized (this) {
            if (topAppRegistered) {
                topAppMonitor.unregisterListener(this);
                topAppRegistered = false;
            }
        }
    }

    public void removeListener(AppUsageListener listener) {
        synchronized (listeners) {
            if (listener != null) {
                listeners.remove(listener);
            }
        }
    }

    public void onPackageAdded(String pkgName) {
        AppUsageInfo appUsageInfo = new AppUsageInfo();
        appUsageInfo.packageName = pkgName;
        // The install event itself becomes the usage time and is saved before any listener work.
        appUsageInfo.usageTime = System.currentTimeMillis();
        appUsageStore.saveUsage(appUsageInfo);


        List<AppUsageListener> lListeners = null;
        synchronized (listeners) {
            lListeners = new ArrayList<AppUsageListener>(listeners);
        }

        PackageManager pm = null;
        try {
            pm = appContext.getPackageManager();
        } catch (Exception e) {
            Log2.debug("AppManager", "", e);
        }

        if (pm != null) {
            // Package info and sizes, which may block on the legacy size callback, are fetched
            // only when at least one listener will receive them.
            if (lListeners.size() > 0) {
                ArrayList<AppUsageInfo> uList = new ArrayList<AppUsageInfo>();
                uList.add(appUsageInfo);
                completeUsageInfoList(pm, uList);
                for (AppUsageListener listener : lListeners) {
                    listener.onAppsAdded(uList);
                }
            }
        }
    }

    void queueAppAdded(String pkgName) {
        PendingChange pc = new PendingChange();
        pc.isAdded = true;
        pc.packageName = pkgName;
        // The change is enqueued before scheduling, so a drain task that starts now, or one
        // already looping, will pick it up.
        queue.add(pc);
        scheduleQueueDrain();
    }

    void queueAppRemoved(String pkgName) {
        PendingChange pc = new PendingChange();
        pc.isAdded = false;
        pc.packageName = pkgName;
        queue.add(pc);
        scheduleQueueDrain();
    }

    @Override
    public boolean onTopAppChanged(TopAppMonitor.TopAppState appstate) {
        // A null top package is ignored. Otherwise the current wall-clock time is stored as that
        // package's usage time, and the method always returns false.
        if (appstate.topPackage != null) {
            AppUsageInfo appUsageInfo = new AppUsageInfo();
            appUsageInfo.packageName = appstate.topPackage;
            appUsageInfo.usageTime = System.currentTimeMillis();
            appUsageStore.saveUsage(appUsageInfo);
            if (Log2.isLoggable("AppManager", Log.DEBUG)) {
                Log2.debug("AppManager", "Top app changed time: " + String.valueOf(
                        appUsageInfo.usageTime));
            }
        }
        return false;
    }
}
