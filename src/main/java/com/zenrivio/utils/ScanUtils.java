/*
 * Builds and inspects scan requests for the device scan manager that VirusScanManager returns for
 * "sdk:DeviceScanMgr". buildScanRequest turns a schedule config and a profile name into policies,
 * scanners and object enumerators, with fixed choices for the schedule, initial and widget
 * profiles. startQuarantineRestoreScan builds and starts a fixed app scan. The other methods fetch
 * the manager's first task and classify it by request name for progress text, for checks of which
 * kind of scan runs, or to read its state; cancelScans removes tasks.
 */
package com.zenrivio.utils;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.android.network.NetworkManager;
import com.zenrivio.android.network.NetworkManagerDelegate;
import com.zenrivio.dsf.scan.core.ObjectEnumerator;
import com.zenrivio.dsf.scan.core.ObjectScanner;
import com.zenrivio.dsf.scan.core.ScanPolicy;
import com.zenrivio.dsf.scan.core.ScanState;
import com.zenrivio.dsf.scan.impl.AppEnumerator;
import com.zenrivio.dsf.scan.impl.FileEnumerator;
import com.zenrivio.dsf.scan.impl.McsScanner;
import com.zenrivio.dsf.scan.impl.MediaEnumerator;
import com.zenrivio.dsf.scan.impl.MmsEnumerator;
import com.zenrivio.dsf.scan.impl.OasScanner;
import com.zenrivio.dsf.scan.impl.SmsEnumerator;
import com.zenrivio.monitor.MonitorUtils;
import com.zenrivio.resources.ResourceIds;
import com.zenrivio.vsm.config.Settings2;
import com.zenrivio.vsm.core.scan.ScanRequest;
import com.zenrivio.vsm.sdk.ScanMgr;
import com.zenrivio.vsm.sdk.VirusScanManager;
import com.zenrivio.vsm.storage.PrefStorage;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

public class ScanUtils {

    /**
     * Same as the four-argument form with forceCloudScan false.
     */
    public static ScanMgr.ScanRequest buildScanRequest(Context context, String name,
            Settings2.ScheduleConfig scheduleConfig) {
        return buildScanRequest(context, name, scheduleConfig, false);
    }

    public static ScanMgr.ScanRequest buildScanRequest(Context context, String name,
            Settings2.ScheduleConfig config, boolean forceCloudScan) {

        // Returns null rather than throwing when the context, config or name is missing, or when
        // the name is empty.
        if (context == null || config == null || name == null || name.length() == 0) {
            return null;
        }

        // construct policies
        LinkedList<ScanPolicy> policyCollection = new LinkedList<ScanPolicy>();

        // construct scanners
        LinkedList<ObjectScanner> scannerCollection = new LinkedList<ObjectScanner>();

        McsScanner mcsScanner = new McsScanner(context);
        // Both request builders read these two preferences the same way: clean detection defaults
        // to off and silent detection to on.
        boolean mcs_clean_detection = PrefStorage.getBoolean(context, "enable_mcs_clean_detection", false);
        boolean mcs_silent_detection = PrefStorage.getBoolean(context, "enable_mcs_silent_detection", true);
        mcsScanner.setCleanDetectionEnabled(mcs_clean_detection);
        mcsScanner.setSilentDetectionEnabled(mcs_silent_detection);

        NetworkManagerDelegate networkManager = new NetworkManagerDelegate(context);
        // Sampled once here; only the widget profile looks at it.
        boolean isNetworkConnected = networkManager.isActiveNetworkSatisfied(NetworkManager.Constraint.Any);

        // MCS is on by default, so any name without a branch below, such as DeviceScanManual,
        // always adds it and takes every other choice from config.
        boolean enableMcsScanner = true;
        boolean enableOasScanner = config.scanOas;
        boolean enableAppScan = config.scanApp;
        // scanFileIndex selects the file source in the switch below; -1 and 0 both mean no file
        // scan.
        boolean enableFileScan = !(config.scanFileIndex == -1 || config.scanFileIndex == 0);
        boolean enableMsgScan = config.scanMsg;

        if (name.equals("DeviceScanSchedule")) {
            enableMcsScanner = true;
            enableOasScanner = true;
            enableAppScan = true;
            enableFileScan = true;
            enableMsgScan = true;
            // Writes back into the caller's config, so the switch takes the full-device case 3 and
            // isFullScanProfile also sees index 3.
            config.scanFileIndex = 3;
        } else if (name.equals("DeviceScanInitial")) {
            // MCS only when this preference allows it (default off); OAS and apps are always on,
            // files and messages always off.
            enableMcsScanner = PrefStorage.getBoolean(context,
                    "enable_mcs_for_initial_scan", false);

            if (Log2.isLoggable("genScanRequest", Log.DEBUG)) {
                Log2.debug("genScanRequest",
                        "enable_mcs_for_initial_scan : " + enableMcsScanner);
            }
            enableOasScanner = true;
            enableAppScan = true;
            enableFileScan = false;
            enableMsgScan = false;
        } else if (name.equals("DeviceScanWidget")) {
            //Widget scan contains different scans under different network condition
            if (isNetworkConnected) { //Scan Apps and OAS scan
                // MCS is off here, while app scanning stays on in both network states and file and
                // message scans are off in both.
                enableOasScanner = true;
                enableAppScan = true;
                enableMcsScanner = false;
                enableFileScan = false;
                enableMsgScan = false;
            } else { //Scan MCS only
                // For example, an offline widget scan yields scanners [McsScanner], enumerators
                // [AppEnumerator] and the two app policies.
                enableOasScanner = false;
                enableAppScan = true;
                enableMcsScanner = true;
                enableFileScan = false;
                enableMsgScan = false;
            }
        }
        if (enableMcsScanner) {
            scannerCollection.add(mcsScanner);
        }

        if (Log2.isLoggable("genScanRequest", Log.DEBUG)) {
            Log2.debug("genScanRequest", "mScanMsg: " + config.scanMsg);
        }

        if (enableOasScanner) {
            OasScanner onAccessScanner = new OasScanner(context);
            // Only DeviceScanManual sets the manual flag; initial and widget scans cap the OAS
            // scanner with setLimit(120).
            if (name.equals("DeviceScanManual")) {
                onAccessScanner.setManualScan(true);
            }
            if (name.equals("DeviceScanInitial")
                    || name.equals("DeviceScanWidget")) {
                onAccessScanner.setLimit(120);
            }

            scannerCollection.add(onAccessScanner);
        }

        // construct data-collection
        LinkedList<ObjectEnumerator> collection = new LinkedList<ObjectEnumerator>();

        if (Log2.isLoggable("genScanRequest", Log.DEBUG)) {
            Log2.debug("genScanRequest", "mScanApp: " + config.scanApp);
        }

        // Policies are added only together with app scanning, so a request without app scan
        // carries an empty policy list.
        if (enableAppScan) {
            collection.add(new AppEnumerator(context, forceCloudScan));
            
            boolean enableManualScanPolicy = true;
            String policyName = null;
            // Schedule scans and all others read different preference keys, both defaulting to
            // true. True selects ManualScanPolicy, false selects TrustAppPolicy, and
            // TrustFilePolicy is added either way.
            if (name.equals("DeviceScanSchedule")) {
                policyName = "enable_prevent_schedule_mcs_scan_by_cloud";
                enableManualScanPolicy = PrefStorage.getBoolean(context,
                        policyName, true);

                if (Log2.isLoggable("genScanRequest", Log.DEBUG)) {
                    Log2.debug("genScanRequest", policyName + " : " + enableManualScanPolicy);
                }
            } else {
                policyName = "enable_prevent_mcs_scan_by_cloud";
                enableManualScanPolicy = PrefStorage.getBoolean(context,
                        policyName, true);
                
                if (Log2.isLoggable("genScanRequest", Log.DEBUG)) {
                    Log2.debug("genScanRequest", policyName + " : " + enableManualScanPolicy);
                }
            }

            if (enableManualScanPolicy) {
                policyCollection.add(new ManualScanPolicy(context));
            } else {
                policyCollection.add(new TrustAppPolicy(context));
            }
            
            policyCollection.add(new TrustFilePolicy(context));
        }

        if (Log2.isLoggable("genScanRequest", Log.DEBUG)) {
            Log2.debug("genScanRequest", "mScanFileIndex: " + config.scanFileIndex);
        }

        if (enableFileScan) {
            // Index 1 scans removable storage, 2 media, 3 the whole device and 4 the browsed path;
            // any other value adds no file enumerator.
            switch (config.scanFileIndex) {
                case 1:
                    String[] sdCard;
                    sdCard =  RemovableStorageUtils.filterValidPaths(RemovableStorageUtils.getRemovablePaths(context));
                    // A null result adds no enumerator, while an empty array still adds a
                    // FileEnumerator with an empty path list.
                    if (sdCard != null) {
                        ArrayList<String> pathsList = new ArrayList<String>();
                        for (String path : sdCard) {
                            if (Log2.isLoggable("genScanRequest", Log.DEBUG)) {
                                Log2.debug("genScanRequest", "Enumerate SDCARD dir: " + path);
                            }
                            pathsList.add(path);
                        }
                        
                        collection.add(new FileEnumerator(context, pathsList));
                    }
                    break;

                case 2:
                    try {
                        // A failure while building the media enumerator is logged, and the request
                        // goes on without it.
                        collection.add(new MediaEnumerator(context));
                    } catch (Exception e) {
                        Log2.debug("genScanRequest", "Get dir for INDEX_MEDIA exception:  ", e);
                    }

                    break;

                case 3:
                    ArrayList<String> pathsList = new ArrayList<String>();

                    // API 24 and up use "/" if it can be listed, else the system and data
                    // directories, plus removable paths. API 23 uses "/" and external storage.
                    // Older releases, or a device MonitorUtils reports as restricted, get only
                    // "/".
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                            && !MonitorUtils.isRestricted(context)) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            // Scan data folder and system folder for Android N
                            File rootFile =  new File("/");
                            // listFiles returns null when the directory cannot be listed, and the
                            // fallback then names the system and data directories directly.
                            if(rootFile.listFiles() != null) {
                                pathsList.add("/");
                            } else {
                                pathsList.add(Environment.getRootDirectory().getPath());
                                pathsList.add(Environment.getDataDirectory().getPath());
                            }

                            try {
                                String[] allPaths = RemovableStorageUtils.filterValidPaths(RemovableStorageUtils.getRemovablePaths(context));
                                if(allPaths != null) {
                                    for(String path : allPaths) {
                                        pathsList.add(path);

                                        if (Log2.isLoggable("genScanRequest", Log.DEBUG)) {

                                                Log2.debug(
                                                        "genScanRequest",
                                                        "Added removable devices' path to full scan for Android N: "
                                                                + path);

                                        }
                                    }
                                }

                            } catch (Exception e) {
                                // Failures while collecting removable paths are logged, and the
                                // root paths already added are kept.
                                Log2.debug("genScanRequest", "Add removable devices' path fails");
                            }
                        } else {
                            pathsList.add("/");
                            pathsList.add(Environment.getExternalStorageDirectory().getPath());
                        }
                    } else {
                        pathsList.add("/");
                    }

                    collection.add(new FileEnumerator(context, pathsList));

                    break;

                case 4:
                    // A null browsePath adds nothing, so index 4 without a path scans no files.
                    if (config.browsePath != null) {
                        collection
                                .add(new FileEnumerator(context, config.browsePath));
                        if (Log2.isLoggable("genScanRequest", Log.DEBUG)) {
                            Log2.debug("genScanRequest", "Enumerator BROWSE dir: "
                                    + config.browsePath);
                        }
                    }

                    break;

                default:
                    break;
            }
        }
        
        if (Log2.isLoggable("genScanRequest", Log.DEBUG)) {
            Log2.debug("genScanRequest", "mScanMsg: " + config.scanMsg);
        }

        // Message scanning always adds both SMS and MMS enumerators.
        if (enableMsgScan) {
            collection.add(new SmsEnumerator(context));
            collection.add(new MmsEnumerator(context));
        }

        // The full-scan flag is computed from config after the schedule branch may have changed
        // scanFileIndex.
        return new ScanRequest(name, policyCollection, scannerCollection, collection,
                isFullScanProfile(context, config));
    }


    public static final void startQuarantineRestoreScan(Context context, List<String> fileList) {
        // construct scanners
        LinkedList<ObjectScanner> scannerCollection = new LinkedList<ObjectScanner>();
        // The restore scan always pairs OAS and MCS with an AppEnumerator over the given list,
        // passes null policies and is not flagged as a full scan.
        scannerCollection.add(new OasScanner(context));

        McsScanner mcsScanner = new McsScanner(context);
        boolean mcs_clean_detection = PrefStorage.getBoolean(context, "enable_mcs_clean_detection", false);
        boolean mcs_silent_detection = PrefStorage.getBoolean(context, "enable_mcs_silent_detection", true);
        mcsScanner.setCleanDetectionEnabled(mcs_clean_detection);
        mcsScanner.setSilentDetectionEnabled(mcs_silent_detection);
        scannerCollection.add(mcsScanner);

        LinkedList<ObjectEnumerator> collection = new LinkedList<ObjectEnumerator>();
        collection.add(new AppEnumerator(context, fileList));

        ScanRequest scanRequest = new ScanRequest("QuarantineRestoreScan", null,
                scannerCollection, collection, false);
        ScanMgr scanMgr = (ScanMgr)VirusScanManager.getInstance(context).getManager("sdk:DeviceScanMgr");
        // Without a device scan manager the request is dropped silently.
        if (scanMgr != null) {
            scanMgr.startBackgroundScan(scanRequest, null);
        }
    }

    public static boolean isScanIdle(Context context) {
        ScanMgr mgr = (ScanMgr) VirusScanManager.getInstance(context).getManager(
                "sdk:DeviceScanMgr");

        if (mgr != null) {
            // Returns the negation of isEnabled, and false when no manager exists; the
            // running-scan checks below look at the task only when this is true.
            return !mgr.isEnabled();
        }

        return false;
    }

    public static boolean isFullScanProfile(Context context, Settings2.ScheduleConfig config) {
        boolean result;
        // With enable_vsm_profile on, a full profile also needs file index 3 or a browse path of
        // exactly "/". For example, scanApp and scanMsg true with index 1 counts as full only when
        // that preference is off; a null config is never full.
        if (PrefStorage.getBoolean(context, "enable_vsm_profile", false)) { 
            result = config != null // is not null
            && config.scanApp // scan apps
            && config.scanMsg // scan messages
            && (config.scanFileIndex == 3 //scan all paths
                || (config.browsePath != null && config.browsePath.equals("/")));
        } else {
            result = config != null // is not null
            && config.scanApp // scan apps
            && config.scanMsg; // scan messages
        }

        return result;
    }

    public static ScanMgr.ScanTask getCurrentScan(Context context) {
        ScanMgr mgr = (ScanMgr) VirusScanManager.getInstance(context).getManager(
                "sdk:DeviceScanMgr");
        ScanMgr.ScanTask task = null;

        if (mgr != null) {
            // Only the first task the manager returns is used; no task, or no manager, gives null.
            Collection<ScanMgr.ScanTask> tasks = mgr.getTasks(null);
            if (!tasks.isEmpty()) {
                task = tasks.iterator().next();
            }
        }

        return task;
    }
    
    public static boolean isManualOrInitialScanRunning(Context context) {
        
        if (isScanIdle(context)) {
            
            com.zenrivio.vsm.sdk.ScanMgr.ScanTask scanTask = getCurrentScan(context);
            if (scanTask != null) {
                ScanRequest request = (ScanRequest) scanTask.getRequest();
                if (request != null) {
                    // DeviceScanManual is matched ignoring case and the other three names exactly;
                    // DeviceScanRemote is also in isBackgroundScanRunning, so a remote scan makes
                    // both methods return true.
                    if ("DeviceScanManual".equalsIgnoreCase(request.name)
                            || "DeviceScanInitial".equals(request.name)
                            || "DeviceScanWidget".equals(request.name)
                            || "DeviceScanRemote".equals(request.name)) {
                        return true;
                    }
                }
            }
        }
        
        return false;
    }
    
    
    
    public static boolean isBackgroundScanRunning(Context context) {
                
        if (isScanIdle(context)) {
            
            com.zenrivio.vsm.sdk.ScanMgr.ScanTask scanTask = getCurrentScan(context);
            if (scanTask != null) {
                ScanRequest request = (ScanRequest) scanTask.getRequest();
                if (request != null) {
                    // All four names are matched ignoring case.
                    if ("DeviceScanSchedule".equalsIgnoreCase(request.name)
                            || "OasScanInsertion".equalsIgnoreCase(request.name)
                            || "OasScanBoot".equalsIgnoreCase(request.name)
                            || "DeviceScanRemote".equalsIgnoreCase(request.name)) {
                        return true;
                    }
                }
            }
        }
        
        return false;
    }
    
    public static String getScanInProgressMessage(Context context) {
        
        if (isScanIdle(context)) {
            
            com.zenrivio.vsm.sdk.ScanMgr.ScanTask scanTask = getCurrentScan(context);
            if (scanTask != null) {
                ScanRequest request = (ScanRequest) scanTask.getRequest();
                if (request != null) {
                    String scanType = null;
                    
                    // Only these four background scan kinds get a message, each formatted into the
                    // shared scan-in-progress string; manual, initial, widget or unknown names
                    // return null.
                    if ("DeviceScanSchedule".equalsIgnoreCase(request.name)) {
                        scanType = context.getString(ResourceIds.StringRes.vsm_str_schedule_scan);
                        
                        return context.getString(ResourceIds.StringRes.vsm_str_scan_in_progress, scanType);
                    } else if ("OasScanInsertion".equalsIgnoreCase(request.name)) {
                        scanType = context.getString(ResourceIds.StringRes.vsm_str_on_insert_scan);
                        
                        return context.getString(ResourceIds.StringRes.vsm_str_scan_in_progress, scanType);
                    } else if ("OasScanBoot".equalsIgnoreCase(request.name)) {
                        scanType = context.getString(ResourceIds.StringRes.vsm_str_on_boot_scan);
                        
                        return context.getString(ResourceIds.StringRes.vsm_str_scan_in_progress, scanType);
                    } else if ("DeviceScanRemote".equalsIgnoreCase(request.name)) {
                        scanType = context.getString(ResourceIds.StringRes.vsm_str_remote_scan);
                        
                        return context.getString(ResourceIds.StringRes.vsm_str_scan_in_progress, scanType);
                    }
                }
            }
        }
        
        return null;
    }
    
    public static ScanState getCurrentScanState(Context context) {
        com.zenrivio.vsm.sdk.ScanMgr.ScanTask task = getCurrentScan(context);
        ScanState scanState = null;
        if (task != null) {
            // Null when there is no current task.
            scanState = task.getScanState();
        }
        return scanState;
    }

    /**
     * Removes the scan tasks the filter accepts from the device scan manager.
     */
    public static void cancelScans(Context context) {
        ScanMgr mgr = (ScanMgr) VirusScanManager.getInstance(context).getManager("sdk:DeviceScanMgr");

        if (mgr != null) {
            mgr.removeTasks(new ScanMgr.ScanFilter() {
                @Override
                public boolean accept(ScanMgr.ScanTask task, boolean current) {
                    // Accepts exactly the tasks the manager passes with current set to true.
                    return current;
                }
            }, true);
        }
    }
}
