/*
 * Scans newly installed or updated apps through the cloud scanner and passes start, error and
 * result events to registered listeners. A package broadcast receiver marks each package pending
 * in PackageScanCache, submits a RealtimeScanTask to TaskExecutor and records the task in
 * pendingTasks. The task requests the scan and blocks on the shared waitLock until its
 * ScanCallback reports progress or a timeout passes; it then removes itself from pendingTasks.
 * Results can arrive through the task's callback or through the cloud callback registered in
 * start(), and each path clears the package's pending flag after notifying. start() must run with
 * OAS enabled before any of this happens, and stop() undoes it and drops every listener.
 */
package com.zenrivio.AppPrivacy.cloudscan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.util.Log;

import com.zenrivio.AppPrivacy.cache.PackageScanCache;
import com.zenrivio.AppPrivacy.config.ApConfig;
import com.zenrivio.AppPrivacy.config.ApConfigListener;
import com.zenrivio.android.collect.TaskExecutor;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.android.diagnostics.TaskCallable;
import com.zenrivio.cloudscan.mc20.CloudScanManager;
import com.zenrivio.cloudscan.mc20.CloudScanner;
import com.zenrivio.cloudscan.mc20.PrivacyReputation;
import com.zenrivio.cloudscan.mc20.ScanCallbackManager;
import com.zenrivio.cloudscan.mc20.ScanResult2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * RealtimeScanManager schedules real-time scans and dispatches the results to the registered listeners.
 */
public class RealtimeScanMgr implements ApConfigListener, ScanCallbackManager.Callback {
    private static final String TAG_CLASS_NAME = "PrivacyRealtimeScanMgr";
    private static final String IP = "AP";
    /**
     * Length of the wait in call() for a scan to finish: 60 * 1000 = 60,000 ms.
     */
    private static int scanTimeout = 60 * 1000;

    /**
     * Guards creation of the single instance in getInstance.
     */
    private static Object instanceLock = new Object();
    /**
     * Guards listeners; it is held only while the list is copied or edited, never while a listener
     * runs.
     */
    private static Object listLock = new Object();
    /**
     * One static monitor shared by every RealtimeScanTask for its done flag and by waitForScans,
     * so each notifyAll wakes every waiter and each waiter rechecks its own condition.
     */
    private static Object waitLock = new Object();
    private static RealtimeScanMgr instance = null; // single instance

    /**
     * Holds the application context, so the singleton keeps no reference to a shorter-lived
     * component.
     */
    private Context context = null;

    /**
     * Local copies of the config flags, refreshed in onConfigChanged; start() checks only
     * oasEnabled, while onConfigChanged starts only when both flags are true.
     */
    private boolean apEnabled = false;
    private boolean oasEnabled = false;
    /**
     * True from a successful start() until the next stop(), which keeps the receiver and cloud
     * callback from being registered twice.
     */
    private boolean started = false;

    /**
     * Non-null only while registered, so a second unregisterPackageReceiver call does nothing.
     */
    private BroadcastReceiver receiver = null;
    private List<RealtimeScanEvents.Listener> listeners = new LinkedList<RealtimeScanEvents.Listener>();

    /**
     * Tasks created by the receiver and not yet finished, guarded by synchronizing on the list
     * itself; each task removes itself at the end of call().
     */
    private List<RealtimeScanTask> pendingTasks = new LinkedList<RealtimeScanTask>();

    /**
     * Private constructor.
     *
     * @param context The application context.
     */
    private RealtimeScanMgr(Context context) {
        this.context = context.getApplicationContext();
        // Reads the current flags so the manager matches config before any change event arrives.
        apEnabled = ApConfig.getInstance(this.context).isApEnabled();
        oasEnabled = ApConfig.getInstance(this.context).isOasEnabled();
        // Registers before start() so config changes can later start or stop the component; the
        // constructor itself never starts scanning.
        registerConfigListener();
    }

    /**
     * Call it to instantiate for a single instance.
     *
     * @return This single instance.
     */
    public static RealtimeScanMgr getInstance(Context context) {
        // Only the first call's context is used, and later calls return the existing instance
        // whatever they pass; with no instance and a null context, null is returned and nothing is
        // created.
        synchronized (instanceLock) {
            if (instance == null) {
                if (context == null)
                    return null;
                instance = new RealtimeScanMgr(context);
            }
        }
        return instance;
    }

    /**
     * To notify the listeners of the scan result.
     *
     * @param result The privacy scan result.
     */
    private void notifyScanResult(PrivacyReputation result) {
        // Iterates a snapshot, so a listener may add or remove listeners from inside its callback
        // without a ConcurrentModificationException, and no listener runs with listLock held.
        List<RealtimeScanEvents.Listener> listerens = copyListeners();
        Iterator<RealtimeScanEvents.Listener> iterator = listerens.iterator();
        while (iterator.hasNext()) {
            RealtimeScanEvents.Listener listener = iterator.next();
            listener.onScanResult(result);
        }

    }

    /**
     * To notify the listeners of the error code during scan.
     *
     * @param errorCode The scan error code.
     */
    private void notifyErrorCode(int errorCode) {
        // Sent for every finished task, success included as code 0, and before any result for that
        // task.
        List<RealtimeScanEvents.Listener> listerens = copyListeners();
        Iterator<RealtimeScanEvents.Listener> iterator = listerens.iterator();
        while (iterator.hasNext()) {
            RealtimeScanEvents.Listener listener = iterator.next();
            listener.onErrorCode(errorCode);
        }
    }

    /**
     * Call it to register config changed listener.
     */
    private void registerConfigListener() {
        ApConfig.getInstance(context).registerListener(this);
    }

    /**
     * Call it to make a copy of the listeners and return this copy.
     *
     * @return This list copy.
     */
    private List<RealtimeScanEvents.Listener> copyListeners() {
        // Always returns a new list, which is empty when no listener is registered.
        List<RealtimeScanEvents.Listener> copies = new ArrayList<RealtimeScanEvents.Listener>();
        synchronized (listLock) {
            if (listeners != null && !listeners.isEmpty()) {
                for (RealtimeScanEvents.Listener listener : listeners) {
                    copies.add(listener);
                }
            }
        }
        return copies;
    }

    /**
     * To notify all the listerens scan started.
     */
    private void notifyScanStart() {
        // Called on the task's executor thread in call(), just before the scan is requested.
        List<RealtimeScanEvents.Listener> listerens = copyListeners();
        Iterator<RealtimeScanEvents.Listener> iterator = listerens.iterator();
        while (iterator.hasNext()) {
            RealtimeScanEvents.Listener listener = iterator.next();
            listener.onScanStart();
        }
    }

    /**
     * To register the scan observer to receive the scan result from engine.
     */
    private void registerCloudCallback() {
        CloudScanManager cloudScanMgr = CloudScanManager.getInstance(context);
        ScanCallbackManager cbMgr = cloudScanMgr.getCallbackManager();
        // Adds this manager to the cloud scanner's callback manager so engine scan results reach
        // its callback methods; unregisterCloudCallback removes it.
        cbMgr.registerCallback(2, this);
    }

    /**
     * Call it to unregister scan observer.
     */
    private void unregisterCloudCallback() {
        CloudScanManager cloudScanMgr = CloudScanManager.getInstance(context);
        ScanCallbackManager cbMgr = cloudScanMgr.getCallbackManager();
        cbMgr.unregisterCallback(this);
    }

    /**
     * To register package receiver.
     */
    private void registerPackageReceiver() {
        receiver = new BroadcastReceiver() {
            @Override
            public final void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action != null) {
                    // Fresh installs only: an app update also sends ACTION_PACKAGE_ADDED with
                    // EXTRA_REPLACING set and then ACTION_PACKAGE_REPLACED, so skipping the
                    // replacing case leaves a single scan per update, started by the REPLACED
                    // branch.
                    if (true == action.equals(Intent.ACTION_PACKAGE_ADDED)) {
                        boolean replacing = intent.getBooleanExtra(
                                Intent.EXTRA_REPLACING, false);
                        if (true != replacing) {
                            String packageName = null;
                            Uri packageUri = intent.getData();
                            if (packageUri != null) {
                                // For a data URI such as package:com.example.app, the
                                // scheme-specific part is the package name com.example.app.
                                packageName = packageUri
                                        .getEncodedSchemeSpecificPart();
                            }
                            if (packageName != null) {
                                PackageScanCache cache = PackageScanCache
                                        .getInstance(RealtimeScanMgr.this.context);
                                // Marked pending before the task runs, so a result that arrives
                                // through onScanResults is accepted for this package.
                                cache.setPending(packageName, true);
                                RealtimeScanTask task = new RealtimeScanTask(packageName);
                                TaskExecutor.submit(task);
                                // Tracked so hasPendingScans and waitForScans can see the task
                                // until call() removes it.
                                synchronized (pendingTasks) {
                                    pendingTasks.add(task);
                                }
                            }
                        }
                    } else if (true == action.equals(Intent.ACTION_PACKAGE_REMOVED)) {
                        boolean replacing = intent.getBooleanExtra(
                                Intent.EXTRA_REPLACING, false);
                        // A removal that is part of an update keeps the pending flag, because the
                        // following REPLACED broadcast rescans the package.
                        if (true != replacing) {
                            String packageName = null;
                            Uri packageUri = intent.getData();
                            if (packageUri != null) {
                                packageName = packageUri
                                        .getEncodedSchemeSpecificPart();
                            }
                            if (packageName != null) {

                                PackageScanCache cache = PackageScanCache
                                        .getInstance(RealtimeScanMgr.this.context);
                                // Clears the flag so a later engine result for the uninstalled
                                // package is not reported.
                                cache.setPending(packageName, false);
                            }
                        }
                    } else if (true == action
                            .equals(Intent.ACTION_PACKAGE_REPLACED)) {
                        // No replacing check is needed here, because this action is sent only for
                        // updates; the new version is marked pending and scanned like a fresh
                        // install.
                        String packageName = null;
                        Uri packageUri = intent.getData();
                        if (packageUri != null) {
                            packageName = packageUri
                                    .getEncodedSchemeSpecificPart();
                        }
                        if (packageName != null) {
                            PackageScanCache cache = PackageScanCache
                                    .getInstance(RealtimeScanMgr.this.context);
                            cache.setPending(packageName, true);
                            RealtimeScanTask task = new RealtimeScanTask(packageName);
                            TaskExecutor.submit(task);
                            synchronized (pendingTasks) {
                                pendingTasks.add(task);
                            }
                        }
                    }
                }
            }
        };

        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        iFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        iFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        // Package broadcasts carry a package: URI, so without this scheme the filter would match
        // none of them.
        iFilter.addDataScheme("package");
        context.registerReceiver(receiver, iFilter);
    }

    /**
     * Call it to unreister package receiver.
     */
    private void unregisterPackageReceiver() {
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
    }

    /**
     * Call it to start this component.
     */
    public void start() {
        // Requires only oasEnabled; apEnabled is checked by onConfigChanged before it calls here.
        if ((true == oasEnabled) && (!started)) {
            Log2.debug(TAG_CLASS_NAME, "RealtimeScanMgr init. ");
            registerPackageReceiver();
            registerCloudCallback();
            started = true;
        }
    }

    /**
     * Waits until no scan is pending.
     *
     * @param waitDuration The time of each single wait, or 0 to wait without timeout.
     */
    public void waitForScans(long waitDuration) {
        // A timed wait rechecks the condition after each duration even without a notify, while 0
        // relies on a ScanCallback's notifyAll on waitLock; exceptions, interrupts included, are
        // swallowed, so this returns only once nothing is pending.
        synchronized (waitLock) {
            while (hasPendingScans()) {
                Log2.debug(TAG_CLASS_NAME, "wait scanning...");
                try {
                    if (waitDuration > 0)
                        waitLock.wait(waitDuration);
                    else
                        waitLock.wait();
                } catch (Exception ex) {
                }
            }
        }

        Log2.debug(TAG_CLASS_NAME, "wait scan finished");
    }

    @Override
    public void onConfigChanged(String item) {
        // Only the two status keys trigger a start or stop; any other key leaves the component as
        // it is.
        boolean configChanged = true;
        if (item.equals("apconfig_status") == true) {
            apEnabled = ApConfig.getInstance(context).isApEnabled();
        } else if (item.equals("apconfig_oas_status") == true) {
            oasEnabled = ApConfig.getInstance(context).isOasEnabled();
        } else {
            configChanged = false;
        }

        if (configChanged) {
            // Both flags must be on to start; turning either one off stops the component, which
            // also clears the listeners.
            if ((apEnabled) && (oasEnabled)) {
                start();
            } else {
                stop();
            }
        }
    }

    @Override
    public void onScanResults(List<ScanResult2> scanResults) {
        PackageScanCache cache = PackageScanCache.getInstance(context);
        // Entries that are null, or that lack appInfo or a package name, are skipped.
        for (ScanResult2 result : scanResults) {
            if ((result != null) && (result.appInfo != null)
                    && (result.appInfo.packageName != null)) {
                String packageName = result.appInfo.packageName;
                // Reports a result only for packages this manager marked pending and only for a
                // PrivacyReputation; clearing the flag afterwards means a second result for the
                // same package is ignored until it is marked again.
                if (true == cache.isPending(packageName) && result.reputation instanceof PrivacyReputation) {
                    notifyScanResult((PrivacyReputation) result.reputation);
                    cache.setPending(packageName, false);
                }
            }
        }
    }

    public boolean addListener(RealtimeScanEvents.Listener listener) {
        synchronized (listLock) {
            // Duplicates are ignored, and true is returned either way.
            if (false == listeners.contains(listener)) {
                listeners.add(listener);
            }
        }

        return true;
    }

    public void stop() {
        if (true == started) {
            synchronized (listLock) {
                // Every listener is dropped, so callers must add theirs again after a restart.
                listeners.clear();
            }
            unregisterPackageReceiver();
            unregisterCloudCallback();
            started = false;
        }
    }

    @Override
    public void onPackagesRemoved(List<String> removedInfo) {
        PackageScanCache cache = PackageScanCache.getInstance(context);
        for (String packageName : removedInfo) {
            // Clears pending flags for packages the engine reports as removed, so their late
            // results are not delivered.
            if (true == cache.isPending(packageName)) {
                cache.setPending(packageName, false);
            }
        }

    }

    public boolean removeListener(RealtimeScanEvents.Listener listener) {
        synchronized (listLock) {
            // Returns true whether or not the listener was present.
            if (true == listeners.contains(listener)) {
                listeners.remove(listener);
            }
        }
        return true;
    }

    public boolean hasPendingScans() {
        boolean result = false;
        synchronized (pendingTasks) {
            if (!pendingTasks.isEmpty()) {
                Iterator<RealtimeScanTask> iterator = pendingTasks.iterator();
                while (iterator.hasNext()) {
                    RealtimeScanTask task = iterator.next();
                    // isDone() returns the inverse of the done flag, so this finds a task that is
                    // still running; for example, two tasks where one has done false gives true.
                    if (task.isDone() == true) {
                        result = true;
                        break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Scans one package on an executor thread. result is written by ScanCallback.onResult and read
     * after the waits in call(), and done is guarded by the shared waitLock and set by
     * ScanCallback.onProgress.
     */
    public class RealtimeScanTask extends TaskCallable<Object> {
        private String packageName = null;
        private PrivacyReputation result = null;
        private boolean done = false;

        public RealtimeScanTask(String packageName) {
            super(IP, "realtime_scan");
            this.packageName = packageName;
        }

        /**
         * Receives each non-null scan item forwarded by onResult and does nothing with it.
         */
        public void onScanItem(int erroreCode, String phase, ScanResult2 result) {

        }

        /**
         * Runs on whichever thread calls ScanCallback.onProgress; with code 0 and a stored result
         * it also reports the result and clears the pending flag, keyed by the reputation's
         * packageName rather than this task's, while any other code reports only the error.
         */
        public void onFinish(int errorCode) {
            if (Log2.isLoggable(TAG_CLASS_NAME, Log.DEBUG)) {
                Log2.debug(TAG_CLASS_NAME, "notifyFinish errorCode is "
                        + errorCode);
            }
            notifyErrorCode(errorCode);

            if (errorCode == 0) {
                if (result != null) {
                    notifyScanResult(result);
                    PackageScanCache.getInstance(context)
                            .setPending(result.packageName, false);
                }
            }
        }

        /**
         * True while done is false, that is, while the task is still running; hasPendingScans
         * depends on this inversion.
         */
        boolean isDone() {
            boolean result = true;
            synchronized (waitLock) {
                result = !done;
            }
            return result;
        }

        private void waitUntilDone(long timeout) {
            // The deadline is fixed once, so wakeups caused by other tasks' notifyAll do not
            // extend the total: with a timeout of 60,000 and a wakeup after 45,000 ms, the next
            // wait is 15,000 ms. A timeout of 0 or less waits until done with no limit.
            long deadline = System.currentTimeMillis() + timeout;
            synchronized (waitLock) {
                while (!done) {
                    long left = deadline - System.currentTimeMillis();
                    if (timeout > 0 && left <= 0)
                        break;
                    // Interrupts are swallowed and the loop simply checks done again.
                    try {
                        if (timeout > 0)
                            waitLock.wait(left);
                        else
                            waitLock.wait();
                    } catch (InterruptedException ex) {
                    }
                }
            }
        }

        @Override
        public Object call() throws Exception {
            boolean wait = true;
            PrivacyReputation scanResult = null;
            // A null or empty package name returns null at once, with no start notification and no
            // scan.
            if ((true != (packageName == null)) && (true != (packageName
                    .length() == 0))) {
                notifyScanStart();
                CloudScanManager csMgr = CloudScanManager.getInstance(context);
                CloudScanner cskr = csMgr.getScanner();
                // Starts the scan with a new ScanCallback bound to this task; the returned
                // listener lets call() force completion if the callback stays silent.
                CloudScanner.ScanCompleteListener listener = cskr.scan(packageName,
                        new ScanCallback(), 0);
                // Waits up to scanTimeout, 60,000 ms, for onProgress to set done.
                waitUntilDone(scanTimeout);
                synchronized (waitLock) {
                    if (done) {
                        wait = false;
                    }
                }
                // On timeout, the listener's onComplete() is invoked and call() then waits with no
                // limit, so it returns only after the callback has set done.
                if (wait) {
                    listener.onComplete();
                    waitUntilDone(0);
                }
                synchronized (waitLock) {
                    done = true;
                }
                synchronized (pendingTasks) {
                    // Once removed, this task no longer counts for hasPendingScans and
                    // waitForScans.
                    pendingTasks.remove(this);
                }
                // The last reputation stored by onResult, or null if none arrived.
                scanResult = result;
            } else {
                return scanResult;
            }
            return scanResult;
        }

        /**
         * Routes scanner events into the owning task: onResult stores data and onProgress is
         * treated as completion.
         */
        class ScanCallback implements CloudScanner.ScanObserver {

            @Override
            public void onProgress(int errCode) {
                synchronized (waitLock) {
                    // Sets done and wakes every waiter on waitLock before onFinish runs, so call()
                    // and waitForScans may resume while listeners are still being notified.
                    done = true;
                    waitLock.notifyAll();
                }
                onFinish(errCode);
            }

            @Override
            public void onResult(int errCode, String phase, ScanResult2 result) {
                // Null results are ignored, and each non-null one overwrites the stored
                // reputation, so the last one wins.
                if (result != null) {
                    RealtimeScanTask.this.result = (PrivacyReputation) result.reputation;
                    onScanItem(errCode, phase, result);
                }
            }

        }

    }
}
