/*
 * Holds the process-wide set of locked packages, mirroring a LockedAppsStore table in a HashMap
 * and counting how many of those packages are installed. The singleton loads the table at
 * construction, marks which entries are installed, and registers a package add/remove receiver
 * that keeps that count current. setExemptPackages adds packages to both the table and the map,
 * setLockedPackages removes them, and startMonitoring empties both. Writers take the store lock
 * and then lockedPackages, and each change to the map or count ends with scheduleDispatch to
 * notify observers.
 */
package com.zenrivio.applock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.applock.watch.AppLockEntry;
import com.zenrivio.applock.watch.AppLockStore;
import com.zenrivio.utils.AsyncChangeObservable;
import com.zenrivio.utils.ChangeObserver;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;

/**
 * General purpose set which keeps track of the currently locked applications in a thread-safe
 * manner.  Observers will be notified whenever the contents of the set change.
 */
public final class AppLockDataSet extends AsyncChangeObservable<ChangeObserver> implements AppLockStore {
    private static volatile AppLockDataSet instance;
    private final Context context;
    private final LockedAppsStore store;
    /**
     * Maps each package name to its LockedApp. It is guarded by its own monitor, so readers such
     * as isLocked don't wait on database work done under the store lock.
     */
    private final HashMap<String, LockedApp> lockedPackages = new HashMap<String, LockedApp>();
    /**
     * Counts only entries whose installed flag is true, so it can be smaller than
     * lockedPackages.size(). getLockCount returns this value, not the map size.
     */
    private int lockedCount = 0;

    private AppLockDataSet(Context context) {
        super(4);
        this.context = context.getApplicationContext();

        store = new LockedAppsStore(this.context);

        loadLockedApps();
        registerPackageReceiver();
    }

    public static AppLockDataSet getInstance(Context context) {
        if (instance == null) {
            synchronized (AppLockDataSet.class) {
                // The second null check inside the lock stops two racing callers from each
                // building an instance, which would load the table twice and register two
                // receivers.
                if (instance == null) {
                    instance = new AppLockDataSet(context);
                }
            }
        }
        return instance;
    }

    /**
     * Load the set of locked applications
     */
    private final void loadLockedApps() {
        try {
            final Collection<LockedApp> lockedApps = store.loadLockedApps();
            for (LockedApp app : lockedApps) {
                app.installed = false;
                lockedPackages.put(app.packageName, app);
            }
            if (lockedPackages.isEmpty()) return;

            PackageManager pm = context.getPackageManager();
            List<ApplicationInfo> installedApps = pm.getInstalledApplications(0);
            for (ApplicationInfo installedApp : installedApps) {
                LockedApp app = lockedPackages.get(installedApp.packageName);
                // Packages that aren't locked are skipped, and so are ones already marked, so a
                // repeated listing can't count a package twice.
                if (null == app || app.installed) continue;
                app.installed = true;
                // Scanning stops once every locked entry has been found installed. With 3 locked
                // apps, the third match makes lockedCount 3 and the method returns early.
                if (lockedPackages.size() == ++lockedCount) return;
            }
        } catch (Exception ex) {
            // Any failure is logged and keeps whatever was loaded and counted so far; the
            // constructor still goes on to register the receiver.
            Log2.warn("AppLockDataSet", "loadLockedApps()", ex);
        }
    }

    /**
     * Is the package installed
     * @param packageName the name of the package to check
     * @return false if the package is not found, otherwise true
     */
    private final boolean isPackageInstalled(String packageName) {
        // Starts true, so only NameNotFoundException reports a package as missing. Any other
        // failure is logged and the package is treated as installed.
        boolean retVal = true;
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException ex) {
            retVal = false;
        } catch (Exception ex) {
            Log2.warn("AppLockDataSet", "isPackageInstalled()", ex);
        }
        return retVal;
    }

    private final void registerPackageReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addDataScheme("package");
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                boolean added = Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction());
                String packageName = null;
                Uri data = intent.getData();
                if (null != data) {
                    packageName = data.getSchemeSpecificPart();
                }
                boolean updated = false;
                synchronized (lockedPackages) {
                    LockedApp app = lockedPackages.get(packageName);
                    // The count changes only when the broadcast flips the installed flag, so a
                    // repeated added or removed broadcast can't count a package twice. Packages
                    // not in the set are ignored.
                    if (null != app && added != app.installed) {
                        app.installed = added;
                        lockedCount += added ? 1 : -1;
                        updated = true;
                    }
                }
                if (updated) {
                    scheduleDispatch();
                }
            }};
        context.registerReceiver(receiver, filter);
    }

    // AppLockStore APIs
    @Override
    public void startMonitoring() {
        boolean dataSetChanged;

        // Unlock all apps by clearing lock table
        synchronized (store) {
            try {
                store.clearLockedApps();
            } catch (Exception ex) {
                Log2.warn("AppLockDataSet", "unlockApp()", ex);
            }
            synchronized (lockedPackages) {
                // Observers are notified only if something was locked before, so clearing an empty
                // set sends no dispatch.
                dataSetChanged = false == lockedPackages.isEmpty();
                lockedPackages.clear();
                lockedCount = 0;
            }
        }

        if (dataSetChanged) {
            scheduleDispatch();
        }
    }

    @Override
    public void setExemptPackages(String[] packages) {
        boolean dataSetChanged = false;
        synchronized (store) {
            for (String pkg : packages) {
                // Packages already in the set are skipped, so duplicates in the array or repeated
                // calls add no second row.
                if (!lockedPackages.containsKey(pkg)) {
                    LockedApp entry = new LockedApp(pkg);
                    try {
                        // A failed insert is logged and the entry still joins the map.
                        // addLockedApp stores the insert's row id on the entry.
                        store.addLockedApp(entry);
                    } catch (Exception ex) {
                        Log2.warn("AppLockDataSet", "add(multi)", ex);
                    }
                    boolean installed = isPackageInstalled(pkg);
                    entry.installed = installed;
                    synchronized (lockedPackages) {
                        lockedPackages.put(pkg, entry);
                        // Only an installed package raises lockedCount. An uninstalled one joins
                        // the map with the count unchanged until its PACKAGE_ADDED broadcast
                        // arrives.
                        if (installed) ++lockedCount;
                        dataSetChanged = true;
                    }
                }
            }
        }
        if (dataSetChanged) {
            scheduleDispatch();
        }
    }

    @Override
    public boolean isLocked(String packageName) {
        synchronized (lockedPackages) {
            return lockedPackages.containsKey(packageName);
        }
    }

    @Override
    public int getLockCount() {
        synchronized (lockedPackages) {
            return lockedCount;
        }
    }

    @Override
    public AppLockEntry getEntry(String packageName) {
        synchronized (lockedPackages) {
            return lockedPackages.get(packageName);
        }
    }

    @Override
    public void setLockedPackages(String[] packages) {
        boolean dataSetChanged = false;
        synchronized (store) {
            for (String pkg : packages) {
                LockedApp entry = lockedPackages.get(pkg);
                if (null != entry) {
                    try {
                        // The table row is removed by the entry's row id; the map entry is removed
                        // even if that delete fails.
                        store.removeLockedApp(entry);
                    } catch (Exception ex) {
                        Log2.warn("AppLockDataSet", "remove(multi)", ex);
                    }
                    synchronized (lockedPackages) {
                        lockedPackages.remove(pkg);
                        // Mirrors the add path: the count drops only for entries that were counted
                        // as installed.
                        if (entry.installed) --lockedCount;
                        dataSetChanged = true;
                    }
                }
            }
        }
        if (dataSetChanged) {
            scheduleDispatch();
        }
    }
}
