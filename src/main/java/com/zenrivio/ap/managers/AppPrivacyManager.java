package com.zenrivio.ap.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;

import com.google.gson.Gson;
import com.zenrivio.AppPrivacy.cloudscan.RealtimeScanMgr;
import com.zenrivio.AppPrivacy.cloudscan.ScheduleScanMgr;
import com.zenrivio.AppPrivacy.config.ApConfig;
import com.zenrivio.AppPrivacy.config.ApConfigListener;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.ap.data.AppData;
import com.zenrivio.cloudscan.mc20.CloudScanManager;
import com.zenrivio.cloudscan.mc20.CloudScanner;
import com.zenrivio.cloudscan.mc20.PrivacyReputation;
import com.zenrivio.cloudscan.mc20.ScanCallbackManager;
import com.zenrivio.cloudscan.mc20.ScanResult2;
import com.zenrivio.license.ComponentRegistrar;
import com.zenrivio.resources.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app privacy core. It keeps the privacy reputation that the cloud scan server gives each
 * installed app (preferences "ap_apps"), scans the installed apps for it, and keeps the state the
 * privacy screens show: the scan state, the last scan time, the notable apps (those the server
 * marks notable) less the ones the user ignored or is uninstalling, and the list's sort mode.
 * <p>
 * Listeners get onPrivacyStateChanged with flags: 1 = the auto-scan setting, 2 = the notable apps,
 * 4 = the scan state, 0x10 = the last scan time, 0x20 = an app's reputation.
 */
public class AppPrivacyManager implements ScanCallbackManager.Callback, ApConfigListener {
    private static final String TAG = "AppPrivacyManager";

    /** Scan states: never scanned, scanning, completed, canceled (the scan failed or was ended). */
    private static final int STATE_NEVER = 0;
    private static final int STATE_SCANNING = 1;
    private static final int STATE_COMPLETED = 2;
    private static final int STATE_CANCELED = 3;

    public interface PrivacyListener {
        void onPrivacyStateChanged(int flags);

        void onItemsChanged(List<String> pkgNames);

        void onItemsRemoved(List<String> pkgNames);
    }

    private static AppPrivacyManager instance = null;

    private final Context context;
    private final SharedPreferences apps;
    private final SharedPreferences state;
    private final Gson gson = new Gson();
    private final List<PrivacyListener> listeners = new CopyOnWriteArrayList<PrivacyListener>();
    private final Set<String> pendingUninstall = Collections.synchronizedSet(new HashSet<String>());
    private volatile boolean scanning = false;

    private AppPrivacyManager(Context context) {
        this.context = context.getApplicationContext();
        apps = this.context.getSharedPreferences("ap_apps", Context.MODE_PRIVATE);
        state = this.context.getSharedPreferences("ap_state", Context.MODE_PRIVATE);
        // A scan that was running when the process ended did not complete.
        if (state.getInt("scan_state", STATE_NEVER) == STATE_SCANNING) {
            state.edit().putInt("scan_state", STATE_CANCELED).commit();
        }
        if (getFirstRunState() == 1) {
            state.edit().putInt("first_run_state", 0).commit();
        }
        CloudScanManager.getInstance(this.context).getCallbackManager().registerCallback(2, this);
        ApConfig.getInstance(this.context).registerListener(this);
        // The scans of new apps and the scheduled scans run while the feature is licensed.
        if (isEnabled() && new ComponentRegistrar(this.context).isFeatureEnabled(
                this.context.getString(R.string.feature_aa))) {
            RealtimeScanMgr.getInstance(this.context).start();
            ScheduleScanMgr.getInstance(this.context).start();
        }
    }

    public static synchronized AppPrivacyManager getInstance(Context context) {
        if (instance == null) {
            instance = new AppPrivacyManager(context);
        }
        return instance;
    }

    public static synchronized boolean isInitialized(Context context) {
        return instance != null;
    }

    public static boolean isEnabled(Context context) {
        return getInstance(context).isEnabled();
    }

    public boolean isEnabled() {
        return ApConfig.getInstance(context).isApEnabled();
    }

    public void addListener(PrivacyListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(PrivacyListener listener) {
        listeners.remove(listener);
    }

    private void notifyStateChanged(int flags) {
        for (PrivacyListener l : listeners) {
            l.onPrivacyStateChanged(flags);
        }
    }

    /**
     * @return 0 = never scanned, 1 = scanning, 2 = the last scan completed, 3 = it was canceled.
     */
    public int getProtectionState() {
        return state.getInt("scan_state", STATE_NEVER);
    }

    public long getLastScanTime() {
        return state.getLong("last_scan_time", 0);
    }

    /**
     * The state of the first scan of all apps: 0 = not run, 1 = running, 2 = done.
     */
    public int getFirstRunState() {
        return state.getInt("first_run_state", 0);
    }

    /**
     * The initial scan's mode, as getFirstRunState: it is not started again once done (2).
     */
    public int getScanMode() {
        return getFirstRunState();
    }

    public boolean isAppScannerRunning() {
        return scanning;
    }

    public boolean isProcessing() {
        return scanning;
    }

    public boolean isRealtimeScanEnabled() {
        return ApConfig.getInstance(context).isOasEnabled();
    }

    public void disableRealtimeScan() {
        ApConfig.getInstance(context).setRealtimeScanEnabled(false);
    }

    @Override
    public void onConfigChanged(String key) {
        if ("apconfig_oas_status".equals(key)) {
            notifyStateChanged(1);
        } else if ("apconfig_status".equals(key)) {
            notifyStateChanged(1 | 2 | 4);
        }
    }

    /**
     * True once: the first time the privacy screen asks, it may remind the user of auto-scan.
     */
    public synchronized boolean shouldShowReminder() {
        if (state.getBoolean("reminder_shown", false)) {
            return false;
        }
        state.edit().putBoolean("reminder_shown", true).commit();
        return true;
    }

    /**
     * 1 = A-Z, 2 = by rating (high to low), 3 = by category, 4 = by threat count.
     */
    public int getSortMode() {
        return state.getInt("sort_mode", 2);
    }

    public void setSortMode(int mode) {
        state.edit().putInt("sort_mode", mode).commit();
    }

    /**
     * The stored privacy reputation of the app, or null when it was never looked up.
     */
    public PrivacyReputation getReputation(String packageName) {
        String json = apps.getString(packageName, null);
        return json == null ? null : gson.fromJson(json, PrivacyReputation.class);
    }

    private Set<String> getIgnored() {
        return new HashSet<String>(state.getStringSet("ignored", Collections.<String>emptySet()));
    }

    private List<PrivacyReputation> getNotable() {
        Set<String> ignored = getIgnored();
        List<PrivacyReputation> notable = new ArrayList<PrivacyReputation>();
        for (String pkg : apps.getAll().keySet()) {
            PrivacyReputation rep = getReputation(pkg);
            if (rep.notable != 0 && !ignored.contains(pkg) && !pendingUninstall.contains(pkg)) {
                notable.add(rep);
            }
        }
        return notable;
    }

    public int getThreatCount() {
        return getNotable().size();
    }

    public int getRiskyAppCount() {
        return getThreatCount();
    }

    /**
     * Fills the list with the notable apps, the highest privacy rating first.
     */
    public void loadNotableApps(List<AppData> list) {
        List<PrivacyReputation> notable = getNotable();
        Collections.sort(notable, new Comparator<PrivacyReputation>() {
            @Override
            public int compare(PrivacyReputation a, PrivacyReputation b) {
                return b.categoryRating - a.categoryRating;
            }
        });
        list.clear();
        for (PrivacyReputation rep : notable) {
            list.add(new AppData(rep.packageName, rep.categoryRating));
        }
    }

    /**
     * The apps are kept: they leave the notable list.
     */
    public void ignoreApps(List<String> packageNames) {
        Set<String> ignored = getIgnored();
        ignored.addAll(packageNames);
        state.edit().putStringSet("ignored", ignored).commit();
        for (PrivacyListener l : listeners) {
            l.onItemsChanged(packageNames);
        }
        notifyStateChanged(2);
    }

    /**
     * The app is being uninstalled: it leaves the notable list until it is gone.
     */
    public void setPendingUninstall(String packageName) {
        pendingUninstall.add(packageName);
        notifyStateChanged(2);
    }

    /**
     * The first scan of all apps: not started again when it is running or done.
     */
    public void startInitialScan() {
        synchronized (this) {
            if (getFirstRunState() != 0 || scanning) {
                return;
            }
            state.edit().putInt("first_run_state", 1).commit();
        }
        startScan(null);
    }

    /**
     * Scans every installed app that is not part of the system on the cloud scan server; onDone
     * (if any) runs when the scan ends. False when a scan is already running.
     */
    public boolean startScan(final Runnable onDone) {
        synchronized (this) {
            if (scanning) {
                return false;
            }
            scanning = true;
        }
        List<String> packages = new ArrayList<String>();
        for (ApplicationInfo info : context.getPackageManager().getInstalledApplications(0)) {
            if ((info.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                packages.add(info.packageName);
            }
        }
        state.edit().putInt("scan_state", STATE_SCANNING).commit();
        notifyStateChanged(4);
        try {
            CloudScanManager.getInstance(context).getScanner().scanPackages(packages, new CloudScanner.ScanFlags(),
                    new CloudScanner.ScanObserver() {
                        @Override
                        public void onResult(int type, String path, ScanResult2 result) {
                        }

                        @Override
                        public void onProgress(int errorCode) {
                            onScanFinished(errorCode == 0, onDone);
                        }
                    });
        } catch (Exception e) {
            Log2.debug(TAG, "privacy scan not started", e);
            onScanFinished(false, onDone);
        }
        return true;
    }

    private void onScanFinished(boolean completed, Runnable onDone) {
        SharedPreferences.Editor e = state.edit();
        e.putInt("scan_state", completed ? STATE_COMPLETED : STATE_CANCELED);
        if (getFirstRunState() == 1) {
            e.putInt("first_run_state", completed ? 2 : 0);
        }
        if (completed) {
            e.putLong("last_scan_time", System.currentTimeMillis());
        }
        e.commit();
        scanning = false;
        notifyStateChanged(2 | 4 | 0x10);
        if (onDone != null) {
            onDone.run();
        }
    }

    /**
     * Keeps the privacy reputation of each app the cloud answered for.
     */
    @Override
    public void onScanResults(List<ScanResult2> scanResults) {
        List<String> changed = new ArrayList<String>();
        SharedPreferences.Editor e = apps.edit();
        for (ScanResult2 r : scanResults) {
            if (r.reputation instanceof PrivacyReputation) {
                e.putString(r.appInfo.packageName, gson.toJson(r.reputation));
                changed.add(r.appInfo.packageName);
            }
        }
        e.commit();
        if (!changed.isEmpty()) {
            for (PrivacyListener l : listeners) {
                l.onItemsChanged(changed);
            }
            notifyStateChanged(2 | 0x20);
        }
    }

    @Override
    public void onPackagesRemoved(List<String> removed) {
        SharedPreferences.Editor e = apps.edit();
        for (String pkg : removed) {
            e.remove(pkg);
            pendingUninstall.remove(pkg);
        }
        e.commit();
        for (PrivacyListener l : listeners) {
            l.onItemsRemoved(removed);
        }
        notifyStateChanged(2 | 0x20);
    }
}
