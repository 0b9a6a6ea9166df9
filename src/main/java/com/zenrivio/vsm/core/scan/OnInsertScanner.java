/*
 * Scans removable storage when it is mounted, and cancels that scan when the storage goes away.
 * Media events from the SD card receiver are handed to TaskExecutor and processed by
 * handleMediaEvent, which drops them while the module is disabled or during the first 120000 ms of
 * uptime. A path is scanned only when it is not already in mountedSet, which the constructor seeds
 * from the current removable paths. sendScanRequest records each request in pendingScans by path,
 * so cancelScan can later remove its tasks from the SDK scan manager. Unmount, eject and
 * bad-removal events drop the path from the set and cancel its scan.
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
import com.zenrivio.utils.FileUtils;
import com.zenrivio.utils.RemovableStorageUtils;
import com.zenrivio.vsm.sdk.ScanEventMgr;
import com.zenrivio.vsm.sdk.ScanMgr;
import com.zenrivio.vsm.sdk.VirusScanManager;
import com.zenrivio.vsm.sdk.receiver.SdcardBroadcastReceiver;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

/**
 * On Sdcard(External Storage) Insertion Scan Interceptor
 */
public class OnInsertScanner extends ScanModule implements SdcardBroadcastReceiver.OnSdcardEventListener {
    private static final String TAG = "OasOnInsertScan";

    /**
     * Intent file scheme string.
     */
    final String fileScheme = "file://";
    private ScanPolicy policy = null;
    /**
     * Cached once in the constructor and used only by cancelScan; sendScanRequest looks the
     * manager up again on each call.
     */
    private ScanMgr scanManager2 = null; // SDK scan manager

    /**
     * Contains all the hashcodes of the mounted paths.
     */
    private final Set<Integer> mountedSet = new HashSet<Integer>();

    /**
     * Maps each path to the most recent request sent for it; a later put for the same path
     * replaces the earlier request.
     */
    private Map<String, ScanMgr.ScanRequest> pendingScans = new HashMap<String, ScanMgr.ScanRequest>();

    public OnInsertScanner(Context context, ScanEventMgr eventMgr,
            ScanPolicy scanPolicy) {
        super(context, eventMgr);
        policy = scanPolicy;
        scanManager2 =(ScanMgr) VirusScanManager.getInstance(this.context).getManager("sdk:DeviceScanMgr");

        // Because of this seeding, a card already present at construction is not scanned by a
        // later mount event for the same path.
        productMountedList();
    }

    private void productMountedList() {
        String[] allMounts = RemovableStorageUtils.getRemovablePaths(context);

        if (allMounts == null) {
            return;
        }
        for (String strMount : allMounts) {
            if (Log2.isLoggable(TAG, Log.DEBUG)) {
                Log2.debug(TAG, strMount + " added to mounted list.");
            }
            // Stores the path's String.hashCode, so membership is tested by hash value rather than
            // by the string itself.
            mountedSet.add(strMount.hashCode());
        }
    }

    private boolean isMounted(String path) {
        return mountedSet.contains(path.hashCode());
    }

    private void handleMediaEvent(Context context, Intent intent) {
        // 120000 ms equals OnBootScanner's boot delay. Events in the first two minutes of uptime
        // are dropped, not queued.
        if ((!enabled) || (SystemClock.elapsedRealtime() < 120000)) {
            Log2.debug(TAG, "onReceive but On-insert scan OAS disabled, or it's trigger by boot.");
            return;
        }

        if (intent == null) {
            return;
        }

        String action = intent.getAction();
        if (action == null) {
            return;
        }

        String strPath = null;
        String dataString = intent.getDataString();
        if (dataString != null) {
            strPath = dataString.substring(fileScheme.length());
            if (strPath == null) {
                return;
            }
        }

        if (Log2.isLoggable(TAG, Log.DEBUG)) {
            Log2.debug(TAG, "action: " + action + " strPath: " + strPath);
        }

        // MEDIA_MOUNTED skips the checks below and goes straight to the mounted-set test. Only
        // MEDIA_SCANNER_STARTED must show the path is a readable, non-empty directory that exactly
        // matches a current removable path.
        if (action.equals(Intent.ACTION_MEDIA_MOUNTED)
                || action.equals(Intent.ACTION_MEDIA_SCANNER_STARTED)) {
            if (action.equals(Intent.ACTION_MEDIA_SCANNER_STARTED)) {
                // Ignore the mounting request when file is not valid.
                FileUtils fUtil = new FileUtils(strPath);
                // A missing or unreadable path is treated as removed: it leaves the set, and any
                // pending scan for it is cancelled.
                if ((fUtil == null) || (!fUtil.exists()) || (!fUtil.canRead())) {
                    if (Log2.isLoggable(TAG, Log.DEBUG)) {
                        Log2.debug(TAG, strPath + " not accessable, remove from mounted list.");
                    }
                    removeFromMounted(strPath);
                    cancelScan(strPath);
                    return;
                }

                if (!fUtil.isDirectory()) {
                    Log2.debug(TAG, "ACTION_MEDIA_SCANNER_STARTED: not a directory return.");
                    return;
                }

                // Ignore any other paths that are not mounted mount points.
                String[] allMounts = RemovableStorageUtils.getRemovablePaths(this.context);
                // An exact string match is required, so a subdirectory or a path with a trailing
                // slash is rejected.
                boolean found = false;
                if (allMounts != null) {
                    for (String mount : allMounts) {
                        if (strPath.equals(mount)) {
                            found = true;
                            break;
                        }
                    }
                }

                if (!found) {
                    Log2.debug(TAG, "Not a valid mount point.");
                    return;
                }

                // Scan the file when it contains one or more elements.
                if (Log2.isLoggable(TAG, Log.DEBUG)) {
                    Log2.debug(TAG, "target path is " + strPath);
                }
                String[] files = fUtil.list();
                // An empty or unlistable directory is handled like a removal, so a later event for
                // the path, once it has files, can start a fresh scan.
                if ((files == null) || (files.length <= 0)) {
                    Log2.debug(TAG, "Dir has no child. sendCancelRequest.");
                    removeFromMounted(strPath);
                    cancelScan(strPath);
                    return;
                }
            }

            // Send a scan request if it is not mounted.
            if (!isMounted(strPath)) {
                // The path is marked before the request is sent, so repeated mount or scanner
                // events send no further scans until the path is removed again.
                addToMounted(strPath);
                Log2.debug(TAG, "Not mounted. sendScanRequest.");
                sendScanRequest(strPath);
            }
        } else if (action.equals(Intent.ACTION_MEDIA_UNMOUNTED)
                || action.equals(Intent.ACTION_MEDIA_BAD_REMOVAL)
                || action.equals(Intent.ACTION_MEDIA_EJECT)) {
            // Only tracked paths are cancelled; removal events for untracked paths are ignored.
            if (isMounted(strPath)) {
                Log2.debug(TAG, "unmounted. sendCancelRequest.");
                removeFromMounted(strPath);
                cancelScan(strPath);
            }
        }
    }

    private void removeFromMounted(String strPath) {
        if (Log2.isLoggable(TAG, Log.DEBUG)) {
            Log2.debug(TAG, strPath + " removed from mounted");
        }
        mountedSet.remove(strPath.hashCode());
    }

    private void addToMounted(String strPath) {
        if (Log2.isLoggable(TAG, Log.DEBUG)) {
            Log2.debug(TAG, strPath + " added to mounted");
        }
        mountedSet.add(strPath.hashCode());
    }

    // Make scan request.
    private void sendScanRequest(String strPath) {
        if (Log2.isLoggable(TAG, Log.DEBUG)) {
            Log2.debug(TAG, "-----------sendScanRequest: " + strPath);
        }

        ScanMgr sm =(ScanMgr) VirusScanManager.getInstance(context).getManager("sdk:DeviceScanMgr");
        if(sm != null) {
            LinkedList<ObjectEnumerator> targets = new LinkedList<ObjectEnumerator>();
            // One enumerator covers the single mount path, and the content scanner gets this
            // module's primary and secondary policies.
            targets.add(new PathTargetEnumerator(context, strPath));

            LinkedList<ObjectScanner> scanners = new LinkedList<ObjectScanner>();
            ContentScanner contentScanner = new ContentScanner(context);
            contentScanner.setPrimaryPolicy(policy.primary);
            contentScanner.setSecondaryPolicy(policy.secondary);
            scanners.add(contentScanner);

            ScanRequest sr = new ScanRequest(getFeatureName(), null, scanners, targets, false);
            sm.startBackgroundScan(sr, null);

            // Keyed by path so that cancelScan can find this exact request object.
            pendingScans.put(strPath, sr);
            pendingScans.put(strPath, sr);
        }
    }

    private void cancelScan(String strPath) {
        if (Log2.isLoggable(TAG, Log.DEBUG)) {
            Log2.debug(TAG, "-----------Request to CANCEL scan: " + strPath);
        }

        // If no request was recorded for the path, or the manager was not available at
        // construction, cancelling does nothing.
        final ScanMgr.ScanRequest request = pendingScans.get(strPath);
        if(request != null && scanManager2 != null) {
            scanManager2.removeTasks(new ScanMgr.ScanFilter() {

                @Override
                public boolean accept(ScanMgr.ScanTask scanTask, boolean isRunning) {
                    // Compares by reference, so only tasks created from this request are removed,
                    // not other scans of the same path.
                    return request == scanTask.getRequest();
                }

            }, true);
        }
    }

    /**
     * Registers only on the transition to enabled; repeated calls do nothing.
     */
    @Override
    public synchronized void start() {
        if (!enabled) {
            Log2.debug(TAG, "On-insert scan OAS enabled");
            SdcardBroadcastReceiver.registerListener(this);
            enabled = true;
        }
    }

    @Override
    public void onSdcardEvent(final Context context, final Intent intent) {
        // The handling runs as a TaskExecutor task rather than inside the listener callback, so
        // its file system checks do not block the caller.
        TaskExecutor.execute(new TraceableRunnable("VSM","sdcard_scan") {
            @Override
            public void run() {
                handleMediaEvent(context,intent);
            }
        });
    }

    /**
     * Unregisters so no more media events arrive. mountedSet and pendingScans keep their contents.
     */
    @Override
    public synchronized void stop() {
        if (enabled) {
            Log2.debug(TAG, "On-insert scan OAS disabled");
            enabled = false;
            SdcardBroadcastReceiver.unregisterListener(this);
        }
    }

    @Override
    public String getFeatureName() {
        // Feature name attached to each ScanRequest this module sends.
        return "OasScanInsertion";
    }
}
