/*
 * Starts one background scan of removable storage after boot. start registers this module with the
 * boot receiver and, on a TaskExecutor task, checks whether boot has already completed; if so and
 * uptime is under BOOT_DELAY_TIME_IN_MILLIS, it resets that flag and posts the scan after the same
 * delay. If the module is already enabled when the boot callback arrives, onBootUp sends the scan
 * at once instead.
 */
package com.zenrivio.vsm.core.scan;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

import com.zenrivio.android.collect.TaskExecutor;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.android.diagnostics.TraceableRunnable;
import com.zenrivio.dsf.scan.core.ObjectEnumerator;
import com.zenrivio.dsf.scan.core.ObjectScanner;
import com.zenrivio.dsf.scan.impl.ContentScanner;
import com.zenrivio.dsf.scan.impl.PathTargetEnumerator;
import com.zenrivio.utils.RemovableStorageUtils;
import com.zenrivio.vsm.sdk.ScanEventMgr;
import com.zenrivio.vsm.sdk.ScanMgr;
import com.zenrivio.vsm.sdk.VirusScanManager;
import com.zenrivio.vsm.sdk.receiver.BootupBroadcastReceiver;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * On Boot Scan Interceptor
 */
public class OnBootScanner extends ScanModule implements BootupBroadcastReceiver.OnBootUpListener {
    private static final String TAG = "OasOnBootScan";
    /**
     * 120000 ms, two minutes. It is both the uptime window in which a completed boot still leads
     * to a scan and the delay before that scan is posted.
     */
    private static final int BOOT_DELAY_TIME_IN_MILLIS = 120000;

    private ScanPolicy policy = null;

    public OnBootScanner(Context context, ScanEventMgr eventMgr,
            ScanPolicy scanPolicy) {
        super(context, eventMgr);
        policy = scanPolicy;
    }

    private void sendBootScanRequest() {
        Log2.debug(TAG, "processBootScan");

        try {
            // A null result skips the scan. An empty array still submits a request whose
            // enumerator has no paths.
            String[] paths = RemovableStorageUtils.filterValidPaths(RemovableStorageUtils.getRemovablePaths(context));
            if(paths == null) {
                return;
            }

            ArrayList<String> targetPath = new ArrayList<String>();
            for (String str : paths) {
                if(Log2.isLoggable(TAG, Log.DEBUG)) {
                    Log2.debug(TAG, "Send request to scan: " + str);
                }
                targetPath.add(str);
            }

            // The manager is looked up on every request; if none is registered, nothing is sent.
            ScanMgr sm =(ScanMgr) VirusScanManager.getInstance(context).getManager("sdk:DeviceScanMgr");
            if(sm != null) {
                LinkedList<ObjectScanner> scanners = new LinkedList<ObjectScanner>();
                LinkedList<ObjectEnumerator> targets = new LinkedList<ObjectEnumerator>();

                targets.add(new PathTargetEnumerator(context, targetPath));

                ContentScanner contentScanner = new ContentScanner(context);
                contentScanner.setPrimaryPolicy(policy.primary);
                contentScanner.setSecondaryPolicy(policy.secondary);
                scanners.add(contentScanner);

                // Tagged with this module's feature name, with no policy enumerables and async
                // false.
                ScanRequest sr = new ScanRequest(getFeatureName(), null, scanners, targets, false);
                sm.startBackgroundScan(sr, null);
            }
        } catch (Exception e) {
            // Any failure while collecting paths or submitting is logged at debug level and
            // swallowed, so it never reaches the caller or the executor.
            Log2.debug(TAG, "send boot scan request exception", e);
        }
    }

    @Override
    public synchronized void start() {
        Log2.debug(TAG, "OasOnBootScan scan is enabled");
        // The registration and boot check run only on the transition to enabled; repeated start
        // calls do nothing.
        if (!enabled) {
            BootupBroadcastReceiver.registerListener(this);
            enabled = true;

            TaskExecutor.execute(new TraceableRunnable("VSM","on_boot_enable") {
                @Override
                public void run() {
                    boolean onbootScanFlag = BootupBroadcastReceiver.isBootCompleted();

                    if (Log2.isLoggable(TAG, Log.DEBUG)) {
                        Log2.debug(TAG, "onbootScanFlag: " + onbootScanFlag + " " + SystemClock.elapsedRealtime());
                    }

                    // Example: start runs at 40000 ms uptime after boot completed, so the scan
                    // runs near 160000 ms. If start first runs at 150000 ms, nothing is posted.
                    if (onbootScanFlag && SystemClock.elapsedRealtime() < BOOT_DELAY_TIME_IN_MILLIS) {
                        //reset boot completed flag
                        BootupBroadcastReceiver.resetBootCompleted();
                        // Delay the on-boot scan.
                        TaskExecutor.getHandler().postDelayed(new TraceableRunnable("VSM","on_boot_send") {
                            @Override
                            public void run() {
                                sendBootScanRequest();
                            }

                        }, BOOT_DELAY_TIME_IN_MILLIS);
                    }
                }
            });
        }
    }

    @Override
    public void onBootUp(Context context, Intent intent) {
        if(Log2.isLoggable(TAG, Log.DEBUG)) {
            Log2.debug(TAG, "onBootUp callback. " + enabled);
        }

        // A boot callback received while enabled scans immediately, without the delay used in
        // start.
        if (enabled) {
            sendBootScanRequest();
        }
    }

    @Override
    public synchronized void stop() {
        Log2.debug(TAG, "OasOnBootScan scan is disabled");
        if(enabled) {
            enabled = false;
            BootupBroadcastReceiver.unregisterListener(this);
        }
    }

    /**
     * Feature name attached to each ScanRequest this module sends.
     */
    @Override
    public String getFeatureName() {
        return "OasScanBoot";
    }
}
