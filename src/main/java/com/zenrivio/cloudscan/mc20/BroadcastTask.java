/*
 * Runs a broadcast intent as a task on the shared executor handler and dispatches it by action.
 * Connectivity intents are debounced: each new one replaces the one still waiting, and only the
 * latest runs 3 seconds after it was posted. Connectivity, package-added and package-replaced
 * intents are acted on only while CloudScanManager reports scanning enabled. Boot, package-removed
 * and time-changed intents are handled either way. A time change compares the wall clock with
 * elapsed realtime plus the stored server offset, and shifts stored scan results when the gap
 * reaches a minute.
 */
package com.zenrivio.cloudscan.mc20;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import com.zenrivio.android.collect.TaskExecutor;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.android.diagnostics.TraceableRunnable;

/**
 * 本类用于处理所有客户端扫描相关的系统广播。
 *
 */
final class BroadcastTask extends TraceableRunnable {
    
    private static final String TAG = "CloudBroadcastTask";
    
    private final Context context;
    private final Intent intent;
    
    /**
     * Handler from TaskExecutor on which every task of this class is posted.
     */
    private static final Handler handler = TaskExecutor.getHandler();
    /**
     * The connectivity task still waiting out its delay. It is guarded by the class lock, replaced
     * by each newer connectivity task, and cleared by the task itself when it runs.
     */
    private static Runnable pendingTask = null;
    
    public BroadcastTask(Context context, Intent intent) {
        super("Cloud", "CloudBroadcastTask");
        // Only the application context is kept, so a queued task does not hold the receiver's
        // context after the broadcast is over.
        this.context = context.getApplicationContext();
        this.intent = intent;
    }
    
    /**
     * The stored offset maps elapsed realtime to server time, and delta is how far the wall clock
     * departs from that. Example: elapsed 10,000, offset 1,000,000 gives serverNow 1,010,000; a
     * wall clock of 1,130,000 gives a delta of 120,000 ms. The offset is refreshed only after
     * delta has been computed from the old value.
     */
    private void syncTime() {
        // 调整账户时间误差
        CloudSettingsImpl settings = SettingsProvider.getSettings(context);
        // 保存的同步时间，单位为毫秒
        long offset = settings.getTimeOffset(); 
        // 无论用户何时修改系统时钟值，此值的大小都不会改变，此时间是基于系统启动时间来计算的
        long deviceNow = SystemClock.elapsedRealtime();
        // 服务器当前时间
        long serverNow = deviceNow + offset;
        // 系统时间与服务器时间的差值，用于判断系统时间是否被用户调整过
        long delta = System.currentTimeMillis() - serverNow;
        // 更新系统偏差时间
        settings.updateTimeOffset();

        if (Log2.isLoggable(TAG, Log.DEBUG)) {
            Log2.debug(TAG, "delta = " + delta);
        }

        // The threshold is 60,000 ms in either direction; smaller drift leaves stored results
        // alone. The signed delta is passed on.
        if (Math.abs(delta) >= 1 * 60 * 1000) {
            ScanResultStore.getInstance(context).applyTimeDelta(delta);
        }
    }
    
    /**
     * Connectivity intents go through the debounce; every other action is posted at once.
     */
    public static void start(Context context, Intent intent) {
        BroadcastTask task = new BroadcastTask(context, intent);
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            synchronized (BroadcastTask.class) {
                postTask(task);
            }
        } else {
            handler.post(task);
        }
    }

    /**
     * Removing the previous pending task before posting means a burst collapses to one run. Three
     * intents within 3 seconds run only the last, 3 seconds after it arrived.
     */
    private static synchronized void postTask(Runnable task) {
        if (pendingTask != null) {
            handler.removeCallbacks(pendingTask);
        }
        
        pendingTask = task;
        handler.postDelayed(task, 3 * 1000);
    }

    private void handleConnectivity() {
        // pendingTask is cleared only if it is still this task, so a newer task posted in the
        // meantime stays recorded for the next replacement.
        cancelTask(this);

        // When the extra is absent, the default of false counts as connected.
        Boolean noInternet = intent.getBooleanExtra(
                ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);

        if (Log2.isLoggable(TAG, Log.DEBUG)) {
            Log2.debug(TAG, "Network state changed to " + !noInternet);
        }

        // The scan tracker is told first, then both report managers draw a fresh random delay.
        PackageScanTracker.getInstance(context).onNetworkChanged();
        
        ActionReportManager.getInstance(context).pickRandomDelay();
        InfectionReportManager.getInstance(context).pickRandomDelay();
    }

    private static synchronized void cancelTask(Runnable task) {
        if (task == pendingTask) {
            pendingTask = null;
        }
    }
    
    private void handlePackageReplaced() {
        Log2.debug(TAG, "Pacakge is replaced!");
        
        Uri uri = intent.getData();
        // The package name is the scheme-specific part of the data URI. For example,
        // "package:com.example" yields "com.example"; with no URI nothing is done.
        String packageName = uri == null ? null : uri.getEncodedSchemeSpecificPart();
        if (packageName == null) {
            return;
        }
        
        if (Log2.isLoggable(TAG, Log.DEBUG)){
            Log2.debug(TAG, "Package " + packageName + " is replaced!");
        }
        
        AppInfoCollector collector = AppInfoCollector.getInstance(context);
        ScanResultStore storeHelper = CloudScanManager.getInstance(
                context).getScanResultStore();

        try {
            // The collector is opened before any lookup and closed in finally whatever happens.
            // Any exception from the lookups or updates is dropped.
            collector.open();
            
            AppInfo appInfo = collector.getAppInfo(packageName);
            if (appInfo != null) {
                // Hash, certificate and installer are filled in before storing, so the store and
                // the tracker receive the same completed record.
                appInfo.apkHash = collector.getApkHash(packageName);
                appInfo.certificate = collector.getCertificate(packageName);
                appInfo.installer = collector.getInstaller(packageName);
                
                storeHelper.updatePackage(packageName, appInfo);
                
                PackageScanTracker.getInstance(context).updatePackage(packageName, appInfo);
            }
        } catch (Exception e) {
            
        } finally {
            collector.close();
        }
    }
    
    private void handlePackageAdded() {
        Log2.debug(TAG, "New pacakge is added!");
        
        Uri uri = intent.getData();
        String packageName = uri == null ? null : uri.getEncodedSchemeSpecificPart();
        // The replacing check repeats the one in run, so this method is also correct if it is
        // called directly.
        boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
        
        if (!replacing && packageName != null){
            if (Log2.isLoggable(TAG, Log.DEBUG)){
                Log2.debug(TAG, "New pacakge " + packageName + " is added!");
            }
            
            ScanResultStore storeHelper = CloudScanManager.getInstance(
                    context).getScanResultStore();
            // Records state value 15 for the newly installed package.
            storeHelper.setPackageState(
                    packageName, 15);
        }
    }
    
    private void handlePackageRemoved() {
        Log2.debug(TAG, "Pacakge is removed!");
        
        Uri uri = intent.getData();
        String packageName = uri == null ? null : uri.getEncodedSchemeSpecificPart();
        boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
        
        // An app update also sends a removed intent with EXTRA_REPLACING set. That intent is
        // skipped here, so an updated package keeps its stored data.
        if (!replacing && packageName != null){
            if (Log2.isLoggable(TAG, Log.DEBUG)){
                Log2.debug(TAG, "Pacakge " + packageName + " is removed!");
            }
            
            ScanResultStore storeHelper = CloudScanManager.getInstance(
                    context).getScanResultStore();
            PackageScanTracker tracker = PackageScanTracker.getInstance(context);
            
            // The package is dropped from the tracker and then from the store. After that,
            // listeners get a one-element list with the name.
            tracker.removePackage(packageName);
            storeHelper.removePackage(packageName);
            CloudScanManager.getInstance(context).getCallbackManager()
                    .dispatchRemoved(java.util.Collections.singletonList(packageName));
        }
    }
    
    /**
     * Elapsed realtime restarts at zero on boot, so the stored offset must be recomputed before it
     * can map to server time again.
     */
    private void handleBootCompleted() {
        CloudSettingsImpl settings = SettingsProvider.getSettings(context);
        settings.updateTimeOffset();
    }
    
    @Override
    public void run() {
        String action = intent.getAction();

        if (Log2.isLoggable(TAG, Log.DEBUG)) {
            Log2.debug(TAG, "Get action " + action);
        }

        CloudScanManager manager = CloudScanManager.getInstance(context);
        // Enabled means either the user flag or the system flag is set.
        boolean enabled = manager != null && manager.isEnabled();
        
        if (enabled) {
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                handleConnectivity();
            } else if (Intent.ACTION_PACKAGE_ADDED.equals(action) 
                    && !intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
                handlePackageAdded();
            } else if (Intent.ACTION_PACKAGE_REPLACED.equals(action)) {
                handlePackageReplaced();
            }
        }

        // This chain runs independently of the enabled check above, so these three actions are
        // handled even while scanning is off.
        if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            handleBootCompleted();
        } else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
            handlePackageRemoved();
        } else if (Intent.ACTION_TIME_CHANGED.equals(action)) {
            syncTime();
        }
    }
}
