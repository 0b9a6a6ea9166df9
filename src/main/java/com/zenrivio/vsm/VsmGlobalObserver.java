/*
 * Process-wide singleton that listens to the scan SDK's threat manager, update manager,
 * device-scan manager and real-time scan manager, and turns their callbacks into analytics
 * reports, log-record entries, status-bar notifications and stored settings. getInstance builds
 * the one instance under a static lock and creates the four anonymous listeners. register attaches
 * those listeners and subscribes to setting changes, unregister detaches them, and the
 * observersRegistered flag turns repeated calls of either into no-ops. The listeners keep per-run
 * state such as start times and a network-type string, and delegate to the private report and
 * on-methods of the outer class. Threat handling reads scanAction and pupScan, which register
 * loads and onSettingChanged refreshes, while a lock-guarded set of waiting threat URIs lets a
 * later removal of one of them raise a share counter.
 */
package com.zenrivio.vsm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.android.network.NetworkManager;
import com.zenrivio.android.network.NetworkManagerDelegate;
import com.zenrivio.android.settings.EditableStorage;
import com.zenrivio.android.settings.StorageManagerDelegate;
import com.zenrivio.dsf.common.ActionType;
import com.zenrivio.dsf.common.ContentType;
import com.zenrivio.dsf.scan.core.ScanObj;
import com.zenrivio.dsf.scan.core.ScanResult;
import com.zenrivio.dsf.scan.core.ScanState;
import com.zenrivio.dsf.scan.core.Threat;
import com.zenrivio.dsf.scan.impl.AppScanObj;
import com.zenrivio.dsf.scan.impl.FileScanObj;
import com.zenrivio.dsf.scan.impl.MessageScanObj;
import com.zenrivio.dsf.scan.impl.PathTargetEnumerator;
import com.zenrivio.dsf.threat.quarantine.AppUtils;
import com.zenrivio.engine.UpdateProfile;
import com.zenrivio.mcs.engine.McsScanEngine;
import com.zenrivio.ransomware.RansomwareService;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManager2;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.resources.R;
import com.zenrivio.share.manager.ShareManager;
import com.zenrivio.utils.InitScanController;
import com.zenrivio.utils.LogRecorder;
import com.zenrivio.utils.McsUpdateHelper;
import com.zenrivio.utils.NotificationHelper;
import com.zenrivio.utils.ScanUtils;
import com.zenrivio.vsm.config.ConfigPaths;
import com.zenrivio.vsm.config.Customization;
import com.zenrivio.vsm.config.Settings2;
import com.zenrivio.vsm.core.util.PackageLabelHelper;
import com.zenrivio.vsm.core.scan.ScanRequest;
import com.zenrivio.vsm.messages.MessageThreatUtils;
import com.zenrivio.vsm.messages.ThreatTypeHelper;
import com.zenrivio.vsm.sdk.McsUpdateMgr;
import com.zenrivio.vsm.sdk.ScanEventMgr;
import com.zenrivio.vsm.sdk.ScanMgr;
import com.zenrivio.vsm.sdk.VirusScanManager;
import com.zenrivio.vsm.sdk.VsmThreatMgr;
import com.zenrivio.vsm.storage.PrefStorage;
import com.zenrivio.vsmandroid.AlertDetails;
import com.zenrivio.vsmandroid.OdsSummary;
import com.zenrivio.vsmandroid.activity.WakeLockManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Implements Settings2.SettingsListener so that, once register has subscribed it, onSettingChanged
 * can reload the cached scan action and PUP flag without re-reading settings on every detection.
 */
public class VsmGlobalObserver implements Settings2.SettingsListener {
    /**
     * Guards the lazy creation of instance in getInstance, so concurrent first calls build exactly
     * one observer and run initListeners once.
     */
    private static Object LOCK = new Object();
    private static VsmGlobalObserver instance = null;
    private static final String TAG = "VSMGlobalObserver";
    private Context context = null;
    private boolean observersRegistered = false;
    /**
     * Scan action cached from the "ScanAction" setting: 0 makes handleRealtimeDetection dispatch
     * an alert for the user, 1 makes applyThreatPolicy delete threats automatically, and any other
     * value does neither. It is loaded in register and reloaded in onSettingChanged.
     */
    private int scanAction = 0;
    /**
     * Cached "PupScan" setting; when false, applyThreatPolicy treats PUP-family threats found
     * outside scheduled scans as handled and takes no further action on them.
     */
    private boolean pupScan = true;
    private VsmThreatMgr threatMgr = null;
    private VsmThreatMgr.ThreatEventCallback threatListener = null;
    private McsUpdateMgr.UpdateListener updateListener = null;
    private ScanMgr.ScanListener deviceScanListener = null;
    private ScanEventMgr.ScanEventListener realtimeScanListener = null;

    /**
     * Count of installed packages left after getInstalledPackages drops own and non-updated system
     * apps; filled only by initListeners and zeroed by onThreatsFound after each device scan.
     */
    private int packageCount;
    /**
     * Bucketed form of packageCount from countBucket, sent as cd31 in non-real-time scan
     * summaries; onThreatsFound sets it back to null after each device scan.
     */
    private String packageCountLabel = null;
    /**
     * Number of threats deleted by applyThreatPolicy during device scans (calls with removed
     * false); onDeviceScanStarted resets it to zero and getRemovedThreatCount reads it, always
     * under scanCountLock.
     */
    private int removedThreatCount = 0;
    /**
     * Static lock shared by every read and write of removedThreatCount.
     */
    private static Object scanCountLock = new Object();

    /**
     * Receiver for the customized stop-scan action, created and registered in onDeviceScanStarted
     * and unregistered and cleared at the end of onDeviceScanFinished; its stopRequested flag
     * suppresses the in-app scan summary.
     */
    private StopScanReceiver stopScanReceiver = null;
    /**
     * Read once from PrefStorage in the constructor; when true, a successful non-async device scan
     * writes LastScanDate only if a previous date is already stored.
     */
    private boolean vsmProfileEnabled = false;
    /**
     * Cache of eligible package names; initListeners fills it when null and onThreatsFound sets it
     * back to null after each device scan.
     */
    private List<String> installedPackages = null;

    /**
     * URIs of threats whose later removal should raise the "vsm_share" counter in
     * handleRemovingThreat; all access goes through waitingThreatsLock.
     */
    private Set<String> waitingThreats = new HashSet<String>();
    private Object waitingThreatsLock = new Object();


    /**
     * Keeps the application context rather than the caller's, so the long-lived singleton does not
     * hold on to an activity or service that created it.
     */
    private VsmGlobalObserver(Context ctx) {
        context = ctx.getApplicationContext();
        vsmProfileEnabled = PrefStorage.getBoolean(context, "enable_vsm_profile", false);
    }


    /**
     * Returns null only when no instance exists yet and context is null; once the instance is
     * built, the context argument of later calls is ignored. initListeners runs inside the lock,
     * so the listeners exist before any caller can reach register.
     */
    public static VsmGlobalObserver getInstance(Context context) {
        synchronized (LOCK) {
            if (instance == null) {
                if (context == null)
                    return null;

                Log2.info(TAG, "New VSMGlobalObserver instance");
                instance = new VsmGlobalObserver(context);
                instance.initListeners();
            }

            return instance;
        }
    }

    /**
     * Maps a package count to an upper-bound label: 0 or 1 gives "1", 15 gives "20", 35 gives
     * "50", 75 gives "100", 150 gives "200" and 250 gives "More than 200". The branches cover
     * every int, so the result is never null.
     */
    private String countBucket(int packageCount) {
        String result = null;
        if (packageCount <= 1)
            result = "1";
        else if (packageCount > 1 && packageCount <= 20)
            result = "20";
        else if (packageCount > 1 && packageCount <= 50)
            result = "50";
        else if (packageCount > 50 && packageCount <= 100)
            result = "100";
        else if (packageCount > 100 && packageCount <= 200)
            result = "200";
        else if (packageCount > 200)
            result = "More than 200";
        return result;
    }

    /**
     * Sends the timing and event pair for a finished real-time scan, then a summary with delta
     * false; trigger here is the network-type string captured when the scan started.
     */
    private void reportRealTimeScanComplete(long ms, String trigger) {
        reportScanComplete("Real-Time Scan", ms);
        reportScanSummary("Real-Time Scan", ms, false, trigger);
    }

    /**
     * Builds the malware-removed event from the threat's infected object type: apps add name,
     * version and package, files and messages only a label. It returns before building anything
     * when reporting is unavailable or threat is null. App name and version come from the context
     * parameter, while the report manager uses the stored context.
     */
    private void reportMalwareRemoved(Context context, Threat threat) {
        ReportManager2 reportManager = new ReportManagerDelegate(this.context);
        if (!reportManager.isAvailable2())
            return;

        if (threat == null)
            return;

        Report report = ReportBuilder.create("event");
        report.put("event", "security_scan_malware_removed");
        report.put("category", "Security Scan");
        report.put("action", "Malware Removed");
        report.put("feature", "Security");
        report.put("interactive", "true");
        report.put("desired", "true");

        String label = null;
        // A null object type is only logged; label stays null, so the report goes out without a
        // label field.
        if (threat.getInfectedObjType() == null) {
            Log2.debug(TAG, "theat.getInfectedObjType return null");
        } else if (threat.getInfectedObjType().equals(ContentType.APP.getTypeString())) {
            label = "Application";
            String pkgName = threat.getInfectedObjId();
            String appName = PackageLabelHelper.getAppName(context, pkgName);
            String version = PackageLabelHelper.getAppVersion(context, pkgName);
            report.put("&cd13", appName);
            report.put("&cd14", version);
            report.put("&cd15", pkgName);
        } else if (threat.getInfectedObjType().equals(ContentType.FILE.getTypeString()))
            label = "File";
        else if (threat.getInfectedObjType().equals(ContentType.SMS.getTypeString())
                || threat.getInfectedObjType().equals(ContentType.MMS.getTypeString()))
            label = "Message";

        // Threat name and type are attached for every object type, including those that matched no
        // label branch.
        report.put("&cd26", threat.getName());
        report.put("&cd27", threat.getType().toString());
        if (label != null) {
            report.put("label", label);
        }
        reportManager.report2(report);
        Log2.debug("REPORT", "reportEventMalwareRemoved");
    }

    /**
     * Sends the real-time scan-initiated event with the fixed label "Real Time Scan"; the trigger
     * field carries the content kind mapped from the scan trigger, and an unknown or null trigger
     * leaves that field out.
     */
    private void reportRealTimeScanStarted(Context context, String trigger) {
        final ReportManager2 reportManager = new ReportManagerDelegate(context);
        if (!reportManager.isAvailable2())
            return;

        Report report = ReportBuilder.create("event");
        report.put("event", "security_scan_real_time");
        report.put("category", "Security Scan");
        report.put("feature", "Security");
        report.put("action", "Scan Initiated");
        report.put("label", "Real Time Scan");

        String label = null;
        if (trigger == null) {
            label = null;
        } else if (trigger.equals("OasScanApp")) {
            label = "Application";
        } else if (trigger.equals("OasScanFile")) {
            label = "File";
        } else if (trigger.equals("OasScanMsg")) {
            label = "Message";
        }

        if (label != null) {
            report.put("trigger", label);
        }

        // The three switches become cd21 (OasSwitch), cd22 (OssSwitch) and cd23 (FilesScan); an
        // unset setting defaults to false and is reported as "Disabled".
        boolean ossSwitch;
        ossSwitch = Settings2.getInstance(this.context).getBoolean("SETTINGS", "OssSwitch", false);
        boolean downloadSwitch;
        downloadSwitch = Settings2.getInstance(this.context).getBoolean("SETTINGS", "OasSwitch", false);
        boolean fileSwitch;
        fileSwitch = Settings2.getInstance(this.context).getBoolean("SETTINGS", "FilesScan", false);
        report.put("&cd21", downloadSwitch ? "Enabled" : "Disabled");
        report.put("&cd23", fileSwitch ? "Enabled" : "Disabled");
        report.put("&cd22", ossSwitch ? "Enabled" : "Disabled");
        reportManager.report2(report);
        Log2.debug("REPORT", "reportEventRealTimeScan:" + label);
    }

    /**
     * Sends one malware-detected event per ScanResult, so results must be non-null and each result
     * must carry at least one threat, because only the first threat's name and type are reported.
     * trigger is a scan label for device scans or "Real-Time Scan"; when it is null or empty the
     * trigger field is left out.
     */
    private void reportMalwareDetected(Context context, String trigger, List<ScanResult> results) {
        final ReportManager2 reportManager = new ReportManagerDelegate(context);
        if (!reportManager.isAvailable2()) {
            return;
        }

        for (ScanResult r : results) {
            Report report = ReportBuilder.create("event");
            report.put("event", "security_scan_malware_detected");
            report.put("category", "Security Scan");
            report.put("action", "Malware Detected");
            report.put("feature", "Security");
            if (!TextUtils.isEmpty(trigger)) {
                report.put("trigger", trigger);
            }
            report.put("interactive", "false");

            String actionLabel = null;
            if (r.getScanObj() instanceof AppScanObj) {
                String pkgName = r.getScanObj().getPackageName();
                String appName = PackageLabelHelper.getAppName(context, pkgName);
                String version = PackageLabelHelper.getAppVersion(context, pkgName);
                // Preinstalled apps get a separate label so detections in system images can be
                // told apart from user-installed applications; both cases still add name, version
                // and package.
                if (AppUtils.isPreinstalledApp(this.context, pkgName)) {
                    actionLabel = "System preinstall App";
                } else {
                    actionLabel = "Application";
                }

                report.put("&cd13", appName);
                report.put("&cd14", version);
                report.put("&cd15", pkgName);
            } else if (r.getScanObj() instanceof FileScanObj) {
                actionLabel = "File";
            } else if (r.getScanObj() instanceof MessageScanObj) {
                actionLabel = "Message";
            }

            report.put("&cd26", r.getThreats()[0].getName());
            report.put("&cd27", r.getThreats()[0].getType().toString());
            if (actionLabel != null) {
                report.put("label", actionLabel);
            }
            reportManager.report2(report);
            Log2.debug("REPORT", "reportEventMalwareDetected.");
        }
    }

    /**
     * Called from onProfileLoaded for an entity-type-1 profile whose status is not 0, 1 or 2.
     * trigger here is the network-type string from getNetworkType, so a "No Network" trigger
     * labels the failure as a connectivity problem and the profile status is not consulted.
     */
    private void reportUpdateFailed(UpdateProfile profile, String oldVer, String trigger) {
        Log2.debug("REPORT", "reportEventUpdateFailed");
        ReportManager2 reportManager = new ReportManagerDelegate(this.context);
        if (!reportManager.isAvailable2()) {
            return;
        }
        Report report = ReportBuilder.create("event");
        report.put("event", "ops_dat_update_failed");
        report.put("feature", "Operations");
        report.put("category", "Operations");
        report.put("action", "DAT Update Failed");

        String errorCode = "";
        if ("No Network".equals(trigger)) {
            errorCode = "No NetWork";
        } else {
            // Known statuses map to fixed labels and any other status yields an empty label; for
            // example status -3 with trigger "WiFi" produces "<MCS Error + -3>".
            switch (profile.getUpdateStatus()) {
                case -4:
                    errorCode = "<MCS Error + -4>";
                    break;
                case -3:
                    errorCode = "<MCS Error + -3>";
                    break;
                case -2:
                    errorCode = "<MCS Error + -2>";
                    break;
                case -1:
                    errorCode = "<MCS Error + -1>";
                    break;
                case 1:
                    errorCode = "<MCS Error + 1>";
                    break;
                case 2:
                    errorCode = "<MCS Error + 2>";
                    break;
                default:
                    errorCode = "";
                    break;
            }
        }
        report.put("label", errorCode);

        report.put("&cd33", profile.getOldVer());
        // oldVer is the DAT version taken from an earlier entity-type-2 profile and is null when
        // no such profile arrived first.
        report.put("&cd34", oldVer);
        report.put("&cd35", profile.getNewVer());
        report.put("&cd36", trigger);
        report.put("interactive", String.valueOf(false));
        report.put("userInitiated", String.valueOf(true));
        report.put("desired", String.valueOf(false));
        reportManager.report2(report);
    }

    /**
     * Picks the update trigger from the request's UpdateRecord id, defaulting to "unknown", which
     * matches no branch. Scheduled and initial updates both log and notify; manual and remote
     * updates only write the log record, so msg stays null and no notification appears.
     */
    private void notifyUpdateStarted(McsUpdateMgr.UpdateTask task) {
        String msg = null;
        int prio = context.getResources().getInteger(R.integer.vsm_ntf_priority_update_started);
        String trigger = "unknown";

        if (task.getRequest() instanceof McsUpdateHelper.UpdateRecord)
            trigger = ((McsUpdateHelper.UpdateRecord) task.getRequest()).updateId;

        if (TextUtils.isEmpty(trigger)) {
            Log2.debug(TAG, "trigger is empty");
        } else if (trigger.equals("UpdateSchedule")) {
            msg = context.getString(R.string.vsm_str_log_record_schedule_update_started);
            LogRecorder.writeLog(context, R.string.vsm_str_log_record_schedule_update_started);
        } else if (trigger.equals("UpdateManual") ||
                trigger.equals("UpdateRemote")) {
            LogRecorder.writeLog(context, R.string.vsm_str_log_record_manual_update_started);
        } else if (trigger.equals("UpdateInitial")) {
            msg = context.getString(R.string.vsm_str_log_record_initial_update_started);
            LogRecorder.writeLog(context, R.string.vsm_str_log_record_initial_update_started);
        }

        if (msg != null) {
            NotificationHelper.showNotification(context, prio, msg);
        }
    }

    /**
     * Sends the update-complete metric twice, first as a timing hit with "time" and then as an
     * event with "value", both carrying the elapsed milliseconds measured between onStarted and
     * onFinished. Any non-null update id that matches none of the named ones, including the
     * default "unknown", is labelled "Widget Manual Scan Update".
     */
    private void reportUpdateComplete(McsUpdateMgr.UpdateTask task, UpdateProfile profile, String oldVer,
                                      long elapsedTime, String trigger) {
        final ReportManager2 reportManager = new ReportManagerDelegate(this.context);
        if (!reportManager.isAvailable2())
            return;

        Report report = ReportBuilder.create("timing");
        report.put("event", "security_scan_dat_update_complete");
        report.put("feature", "Security");
        report.put("category", "Security Scan");
        report.put("action", "DAT Update Complete");

        String triggerValue = "unknown";
        if (task.getRequest() instanceof McsUpdateHelper.UpdateRecord)
            triggerValue = ((McsUpdateHelper.UpdateRecord) task.getRequest()).updateId;

        if (triggerValue == null) {
            Log2.debug(TAG, "trigger is null");
        } else if (triggerValue.equals("UpdateSchedule")) {
            report.put("label", "Scheduled Update");
        } else if (triggerValue.equals("UpdateManual") ||
                triggerValue.equals("UpdateRemote")) {
            report.put("label", "In-App Manual Update");
        } else if (triggerValue.equals("UpdateInitial")) {
            report.put("label", "Initial Scan Update");
        } else {
            report.put("label", "Widget Manual Scan Update");
        }
        report.put("time", String.valueOf(elapsedTime));
        report.put("&cd33", profile.getOldVer());
        report.put("&cd34", oldVer);
        // cd35 is the engine's DAT version read now, after the update, while cd33 and cd34 hold
        // the old versions; when no engine instance exists cd35 is left out of both reports.
        McsScanEngine engine = McsScanEngine.getInstance();
        if (engine != null) {
            report.put("&cd35", engine.getDatVersion());
        }
        report.put("&cd36", trigger);
        reportManager.report2(report);

        // report again as an event
        report = ReportBuilder.create("event");
        report.put("event", "security_scan_dat_update_complete");
        report.put("feature", "Security");
        report.put("category", "Security Scan");
        report.put("action", "DAT Update Complete");
        report.put("value", String.valueOf(elapsedTime));
        report.put("&cd33", profile.getOldVer());
        report.put("&cd34", oldVer);
        if (engine != null) {
            report.put("&cd35", engine.getDatVersion());
        }
        report.put("&cd36", trigger);

        reportManager.report2(report);
    }

    /**
     * Sends the update-started event; the trigger field maps the update id with the same rules as
     * reportUpdateComplete, and cd36 carries the network-type string. Since this runs from
     * onStarted, cd33 and cd34 hold the DAT and engine versions before the update.
     */
    private void reportUpdateStarted(McsUpdateMgr.UpdateTask task, String trigger) {
        Log2.debug(TAG, "reportEventUpdateStarted");
        final ReportManager2 reportManager = new ReportManagerDelegate(this.context);
        if (!reportManager.isAvailable2())
            return;

        Report report = ReportBuilder.create("event");
        report.put("event", "security_scan_dat_update_started");
        report.put("feature", "Security");

        String triggerValue = "unknown";
        if (task.getRequest() instanceof McsUpdateHelper.UpdateRecord)
            triggerValue = ((McsUpdateHelper.UpdateRecord) task.getRequest()).updateId;

        if (triggerValue == null) {
            Log2.debug(TAG, "trigger is null");
        } else if (triggerValue.equals("UpdateSchedule")) {
            report.put("trigger", "Scheduled Update");
        } else if (triggerValue.equals("UpdateManual") ||
                triggerValue.equals("UpdateRemote")) {
            report.put("trigger", "In-App Manual Update");
        } else if (triggerValue.equals("UpdateInitial")) {
            report.put("trigger", "Initial Scan Update");
        } else {
            report.put("trigger", "Widget Manual Scan Update");
        }

        report.put("category", "Security Scan");
        report.put("action", "DAT Update Started");

        McsScanEngine engine = McsScanEngine.getInstance();
        if (engine != null) {
            String datVer = engine.getDatVersion();
            String build = engine.getEngineVersion();
            report.put("&cd33", datVer);
            report.put("&cd34", build);

        }

        report.put("&cd36", trigger);
        reportManager.report2(report);
    }

    /**
     * Runs when an update finishes, whatever its status. newDatVersion and oldDatVersion are the
     * update manager's versions read at finish and at start. Settings are written first
     * (first-update flag, last check date, last update date), then one log record is written and,
     * for non-manual triggers, a notification is shown.
     */
    private void onUpdateFinished(McsUpdateMgr.UpdateTask task, String newDatVersion, String oldDatVersion) {
        String trigger = "unknown";
        int prio = context.getResources().getInteger(R.integer.vsm_ntf_priority_update_finished);
        String msg = null;
        Settings2 settings = Settings2.getInstance(context);

        if (task.getRequest() instanceof McsUpdateHelper.UpdateRecord)
            trigger = ((McsUpdateHelper.UpdateRecord) task.getRequest()).updateId;

        McsUpdateMgr.Status status = task.getStatus();

        // The first-update flag is set for any initial update, whether it succeeded, failed or was
        // canceled.
        if ("UpdateInitial".equals(trigger)) {
            settings.set("APP", "FirstUpdateComplete", Boolean.toString(true));
        }

        if (McsUpdateMgr.Status.Succeeded == status) {
            String checkDate = String.valueOf(System.currentTimeMillis());
            settings.set("UPDATE", "LastCheckDate", checkDate);
        }

        // A changed version writes LastUpdateDate whatever the status; an unchanged version writes
        // it only on success and only when the stored date is missing or one of the two listed
        // values. Each write is followed by ConfigPaths.onUpdateDateChanged so dependents pick up
        // the new date.
        if (newDatVersion != null && oldDatVersion != null) {
            if (Log2.isLoggable(TAG, Log.DEBUG)) {
                Log2.debug(TAG, "trigger: " + trigger + ". oldVer: " + oldDatVersion
                    + ", newVer: " + newDatVersion);
            }

            if (!newDatVersion.equals(oldDatVersion)) {
                settings.set("UPDATE", "LastUpdateDate",
                    String.valueOf(System.currentTimeMillis()));

                ConfigPaths.onUpdateDateChanged();
            } else if (McsUpdateMgr.Status.Succeeded == status) {
                // record the update date when it is unset or still holds the default value
                String updateDate = Settings2.getInstance(context).getString("UPDATE", "LastUpdateDate");
                if (updateDate == null
                    || updateDate.equals("1318818380000")
                    || updateDate.equals("0")) {
                    settings.set("UPDATE", "LastUpdateDate",
                        String.valueOf(System.currentTimeMillis()));
                    ConfigPaths.onUpdateDateChanged();
                }
            }
        }

        // On success the message depends on whether the version changed; for example an old
        // version equal to the new one yields the "no new package" strings, while a different new
        // version is formatted into the "new package" strings. Manual and remote updates only log.
        if (McsUpdateMgr.Status.Succeeded == status) {
            if ("UpdateSchedule".equals(trigger)) {
                if (oldDatVersion.equals(newDatVersion)) {
                    msg = context.getString(R.string.vsm_str_log_record_schedule_update_completed_no_new_pacakge);
                    LogRecorder.writeLog(context, R.string.vsm_str_log_record_schedule_update_completed_no_new_pacakge);
                } else {
                    msg = context.getString(R.string.vsm_str_log_record_schedule_update_completed_new_pacakge, newDatVersion);
                    LogRecorder.writeLog(context, R.string.vsm_str_log_record_schedule_update_completed_new_pacakge, newDatVersion);
                }
            } else if ("UpdateManual".equals(trigger) || "UpdateRemote".equals(trigger)) {
                if (oldDatVersion.equals(newDatVersion)) {

                    LogRecorder.writeLog(context, R.string.vsm_str_log_record_manual_update_completed_no_new_pacakge);

                } else {

                    LogRecorder.writeLog(context, R.string.vsm_str_log_record_manual_update_completed_new_pacakge, newDatVersion);

                }
            } else if ("UpdateInitial".equals(trigger)) {
                if (oldDatVersion.equals(newDatVersion)) {
                    msg = context.getString(R.string.vsm_str_log_record_initial_update_completed_no_new_pacakge);
                    LogRecorder.writeLog(context, R.string.vsm_str_log_record_initial_update_completed_no_new_pacakge);
                } else {
                    msg = context.getString(R.string.vsm_str_log_record_initial_update_completed_new_pacakge, newDatVersion);
                    LogRecorder.writeLog(context, R.string.vsm_str_log_record_initial_update_completed_new_pacakge, newDatVersion);
                }
            }
        } else if (McsUpdateMgr.Status.Canceled == status) {
            if (task.isRunning()) {
                if ("UpdateSchedule".equals(trigger)) {
                    msg = context.getString(R.string.vsm_str_log_record_schedule_update_canceled_new, newDatVersion);
                    LogRecorder.writeLog(context, R.string.vsm_str_log_record_schedule_update_canceled_new, newDatVersion);
                } else if ("UpdateManual".equals(trigger) || "UpdateRemote".equals(trigger)) {

                    LogRecorder.writeLog(context, R.string.vsm_str_update_result_canceled_new, newDatVersion);

                } else if ("UpdateInitial".equals(trigger)) {
                    msg = context.getString(R.string.vsm_str_log_record_initial_update_canceled_new, newDatVersion);
                    LogRecorder.writeLog(context, R.string.vsm_str_log_record_initial_update_canceled_new, newDatVersion);
                }
            } else {
                if ("UpdateSchedule".equals(trigger)) {
                    msg = context.getString(R.string.vsm_str_log_record_schedule_update_canceled);
                    LogRecorder.writeLog(context, R.string.vsm_str_log_record_schedule_update_canceled);
                } else if ("UpdateManual".equals(trigger) || "UpdateRemote".equals(trigger)) {

                    LogRecorder.writeLog(context, R.string.vsm_str_update_result_canceled);

                } else if ("UpdateInitial".equals(trigger)) {
                    msg = context.getString(R.string.vsm_str_log_record_initial_update_canceled);
                    LogRecorder.writeLog(context, R.string.vsm_str_log_record_initial_update_canceled);
                }
            }
        } else {
            if (task.isRunning()) {
                if ("UpdateSchedule".equals(trigger)) {
                    msg = context.getString(R.string.vsm_str_log_record_schedule_update_failed_new, newDatVersion);
                    LogRecorder.writeLog(context, R.string.vsm_str_log_record_schedule_update_failed_new, newDatVersion);
                } else if ("UpdateManual".equals(trigger) || "UpdateRemote".equals(trigger)) {

                    LogRecorder.writeLog(context, R.string.vsm_str_update_result_failed_new, newDatVersion);

                } else if ("UpdateInitial".equals(trigger)) {
                    msg = context.getString(R.string.vsm_str_log_record_initial_update_failed_new, newDatVersion);
                    LogRecorder.writeLog(context, R.string.vsm_str_log_record_initial_update_failed_new, newDatVersion);
                }
            } else {
                if ("UpdateSchedule".equals(trigger)) {
                    msg = context.getString(R.string.vsm_str_log_record_schedule_update_failed);
                    LogRecorder.writeLog(context, R.string.vsm_str_log_record_schedule_update_failed);
                } else if ("UpdateManual".equals(trigger) || "UpdateRemote".equals(trigger)) {

                    LogRecorder.writeLog(context, R.string.vsm_str_update_result_failed);

                } else if ("UpdateInitial".equals(trigger)) {
                    msg = context.getString(R.string.vsm_str_log_record_initial_update_failed);
                    LogRecorder.writeLog(context, R.string.vsm_str_log_record_initial_update_failed);
                }
            }
        }

        if (msg != null) {
            NotificationHelper.showNotification(context, prio, msg);
        }
    }


    /**
     * Sends the scan-initiated event only for initial, scheduled and widget device scans; any
     * other request name, including manual, or a request that is not a ScanRequest, leaves report
     * null and returns without sending anything.
     */
    private void reportScanInitiated(ScanMgr.ScanRequest request) {
        final ReportManager2 reportManager = new ReportManagerDelegate(this.context);
        if (!reportManager.isAvailable2())
            return;

        if (context == null)
            return;

        boolean downloadSwitch;

        downloadSwitch = Settings2.getInstance(context).getBoolean("SETTINGS", "OasSwitch", false);
        boolean ossSwitch;
        ossSwitch = Settings2.getInstance(context).getBoolean("SETTINGS", "OssSwitch", false);
        boolean fileSwitch;
        fileSwitch = Settings2.getInstance(context).getBoolean("SETTINGS", "FilesScan", false);
        String screen = null;
        String trigger = null;
        String label = null;
        String interactive = null;
        String userInitiated = null;
        String desired = null;

        Report report = null;
        String eventVal = "";

        if (request instanceof ScanRequest) {
            ScanRequest r = (ScanRequest) request;
            eventVal = r.name;
            if (!TextUtils.isEmpty(eventVal)) {

                if (eventVal.equals("DeviceScanInitial")) {
                    screen = "Application - Main Screen";
                    trigger = null;
                    label = "Initial Scan";
                    interactive = "true";
                    userInitiated = null;
                    desired = null;

                    report = ReportBuilder.create("event");
                    report.put("event", "security_scan_initial");

                    report.put("&cd21", downloadSwitch ? "Enabled" : "Disabled");
                    report.put("&cd22", ossSwitch ? "Enabled" : "Disabled");
                    report.put("&cd23", fileSwitch ? "Enabled" : "Disabled");

                } else if (eventVal.equals("DeviceScanSchedule")) {
                    screen = null;

                    // OssType 1 labels a scheduled scan "Delayed"; any other value, including the
                    // default 2 used when the setting is unset, labels it "Immediate".
                    if (Settings2.getInstance(context).getInt("SETTINGS", "OssType", 2) == 1) {
                        trigger = "Delayed";
                    } else {
                        trigger = "Immediate";
                    }
                    label = "Scheduled Scan";
                    interactive = null;
                    userInitiated = null;
                    desired = null;

                    report = ReportBuilder.create("event");
                    report.put("event", "security_scan_scheduled");
                    report.put("&cd21", downloadSwitch ? "Enabled" : "Disabled");
                    report.put("&cd23", fileSwitch ? "Enabled" : "Disabled");
                    report.put("&cd22", ossSwitch ? "Enabled" : "Disabled");

                } else if (eventVal.equals("DeviceScanWidget")) {
                    screen = "Widget - Green State";
                    trigger = null;
                    label = "Widget - Scan Now";
                    interactive = "true";
                    userInitiated = "true";
                    desired = "true";

                    report = ReportBuilder.create("event");
                    report.put("event", "security_scan_widget");
                    report.put("&cd21", downloadSwitch ? "Enabled" : "Disabled");
                    report.put("&cd22", ossSwitch ? "Enabled" : "Disabled");
                    report.put("&cd23", fileSwitch ? "Enabled" : "Disabled");
                }
            }
        }

        if (report == null) {
            return;
        }
        // category, action and feature are common to all three scan kinds; screen, trigger and
        // label are attached only when the chosen branch set them.
        report.put("category", "Security Scan");
        report.put("action", "Scan Initiated");
        report.put("feature", "Security");
        if (screen != null) {
            report.put("screen", screen);
        }
        if (trigger != null) {
            report.put("trigger", trigger);
        }
        if (label != null) {
            report.put("label", label);
        }
        if (interactive != null) {
            report.put("interactive", interactive);
        }
        if (interactive != null) {
            report.put("userInitiated", userInitiated);
        }
        if (interactive != null) {
            report.put("desired", desired);
        }
        reportManager.report2(report);
        Log2.debug("REPORT", "reportEventOdsScanStart for " + eventVal);
    }

    /**
     * The label comes from getScanTriggerLabel and is null for request names it does not map, such
     * as remote or on-access scans.
     */
    private void reportScanTiming(ScanMgr.ScanRequest request, long ms) {
        reportScanComplete(getScanTriggerLabel(request), ms);
    }

    /**
     * Forwards to reportScanSummary with the mapped label, skipping the summary for a stopped
     * scan.
     */
    private void reportDeviceScanSummary(ScanMgr.ScanRequest result, long ms, int scanResult, boolean delta, String trigger) {
        String label = getScanTriggerLabel(result);

        // 4: the scan was stopped
        if (scanResult != 4)
            reportScanSummary(label, ms, delta, trigger);
    }

    /**
     * Maps the device-scan request name to a report label and sends one detection event per
     * result; an unmapped name leaves label null, so reportMalwareDetected omits the trigger
     * field.
     */
    private void reportScanDetections(ScanMgr.ScanRequest request, List<ScanResult> results) {
        ReportManager2 reportManager = new ReportManagerDelegate(this.context);
        if (!reportManager.isAvailable2())
            return;

        String label = null;
        if (request instanceof ScanRequest) {
            ScanRequest r = (ScanRequest) request;
            String jobValue = r.name;
            if (!TextUtils.isEmpty(jobValue)) {
                if (jobValue.equals("DeviceScanInitial")) {
                    label = "Initial Scan";
                } else if (jobValue.equals("DeviceScanManual")) {
                    label = "In-App Manual Scan";
                } else if (jobValue.equals("DeviceScanSchedule")) {
                    label = "Scheduled Scan";
                } else if (jobValue.equals("DeviceScanWidget")) {
                    label = "Widget Manual Scan";
                }
            }
        }

        if (context != null) {
            reportMalwareDetected(context, label, results);
        }

    }

    /**
     * Sets up per-scan state: registers a fresh stop-scan receiver, zeroes the removed-threat
     * counter, and writes the trigger-specific log record and notification. onDeviceScanFinished
     * unregisters the receiver, so the two calls are expected in pairs for each scan.
     */
    private void onDeviceScanStarted(ScanMgr.ScanTask task) {
        String msg = null;
        String trigger = "unknown";

        if (task.getRequest() instanceof ScanRequest)
            trigger = ((ScanRequest) task.getRequest()).name;

        stopScanReceiver = new StopScanReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Customization.getInstance(context).getString(Customization.CustomizedString.ACTION_STOP_SCAN));
        // Android 13 added the receiver-export flag argument; RECEIVER_NOT_EXPORTED keeps other
        // apps from sending the stop-scan action to this receiver, and older releases use the
        // two-argument call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(stopScanReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(stopScanReceiver, filter);
        }

        // Zeroed at each device scan start, so getRemovedThreatCount reflects only the current or
        // most recent device scan.
        synchronized (scanCountLock) {
            removedThreatCount = 0;
        }

        if (Log2.isLoggable(TAG, Log.DEBUG)) {
            Log2.debug(TAG, "Device scan started: " + trigger);
        }

        int prio = context.getResources().getInteger(R.integer.vsm_ntf_priority_scan_started);

        if (TextUtils.isEmpty(trigger)) {
            Log2.debug(TAG, "trigger is null");
        } else if (trigger.equals("DeviceScanManual") ||
                trigger.equals("DeviceScanRemote")) {

            LogRecorder.writeLog(context, R.string.vsm_str_log_record_manual_scan_started);

        } else if (trigger.equals("DeviceScanSchedule")) {
            msg = context.getString(R.string.vsm_str_log_record_schedule_scan_started);
            LogRecorder.writeLog(context, R.string.vsm_str_log_record_schedule_scan_started);
        } else if (trigger.equals("DeviceScanInitial")) {
            msg = context.getString(R.string.vsm_str_log_record_initial_scan_started);
            LogRecorder.writeLog(context, R.string.vsm_str_log_record_initial_scan_started);
            // The initial-scan flag is moved to 1 here; onDeviceScanFinished later moves it to 3
            // on completion or to 2 when the initial scan is canceled.
            InitScanController.getInstance(context).updateScanFlag(1);
        } else if (trigger.equals("OasScanBoot")) {
            // Boot scans expect the first request content to be a PathTargetEnumerator and log its
            // first path; a wrong type, empty contents or a null path leaves msg null, and any
            // exception is caught and logged so the scan start is not disturbed.
            String logPath = "";
            try {
                PathTargetEnumerator prd
                        = (PathTargetEnumerator) task.getRequest().contents.get(0);

                List<String> pkgList = prd.getPaths();
                if (pkgList != null && pkgList.size() > 0) {
                    logPath = pkgList.get(0);
                    if (logPath != null) {
                        msg = context.getString(R.string.vsm_str_log_record_on_boot_scan_started, logPath);
                        LogRecorder.writeLog(context, R.string.vsm_str_log_record_on_boot_scan_started, logPath);
                    }
                }
            } catch (Exception e) {
                Log2.debug(TAG, "mOdsObserver OAS_SCAN_BOOT exception: ", e);
            }

        } else if (trigger.equals("OasScanInsertion")) {
            String logPath = "";
            try {
                PathTargetEnumerator prd
                        = (PathTargetEnumerator) task.getRequest().contents.get(0);

                List<String> pkgList = prd.getPaths();
                if (pkgList != null && pkgList.size() > 0) {
                    logPath = pkgList.get(0);
                    if (logPath != null) {
                        msg = context.getString(R.string.vsm_str_log_record_on_insertion_scan_started, logPath);
                        LogRecorder.writeLog(context, R.string.vsm_str_log_record_on_insertion_scan_started, logPath);
                    }
                }
            } catch (Exception e) {
                Log2.debug(TAG, "mOdsObserver OAS_SCAN_INSERTION exception: ", e);
            }
        }

        if (msg != null) {
            NotificationHelper.showNotification(context, prio, msg);
        }
    }

    /**
     * Called from onThreatsFound once a device scan ends, with result 6 for finished and 4 for
     * stopped. It writes the trigger-specific log record and notification, updates stored scan
     * dates on success, may show the in-app summary, and finally unregisters the stop-scan
     * receiver.
     */
    private void onDeviceScanFinished(ScanMgr.ScanTask task, int result, List<ScanResult> results) {
        String trigger = "unknown";

        if (task.getRequest() instanceof ScanRequest)
            trigger = ((ScanRequest) task.getRequest()).name;

        if (Log2.isLoggable(TAG, Log.DEBUG)) {
            Log2.debug(TAG, "Device scan finished: " + trigger);
        }

        // The current scan type is read here and stored as LastScanType below when the scan
        // finished successfully.
        int scanType = Settings2.getInstance(context).getScanType();
        Settings2.ScheduleConfig config = Settings2.getInstance(context).getScheduleConfig();
        if (ScanUtils.isFullScanProfile(context, config)) {
        }

        int prio = context.getResources().getInteger(R.integer.vsm_ntf_priority_scan_finished);
        String msg = null;
        // result 6: finished, 4: stopped
        if (TextUtils.isEmpty(trigger)) {
            Log2.debug(TAG, "trigger is null");
        } else if (trigger.equals("DeviceScanManual") ||
                trigger.equals("DeviceScanRemote")) {
            // Manual and remote scans only write log records, never notifications; a completed one
            // also moves the initial-scan flag to 3.
            if (result == 6) {

                LogRecorder.writeLog(context, R.string.vsm_str_scan_result_completed);

                InitScanController.getInstance(context).updateScanFlag(3);
            } else if (result == 4)
                LogRecorder.writeLog(context, R.string.vsm_str_scan_result_canceled);
        } else if (trigger.equals("DeviceScanSchedule")) {
            if (result == 6) {
                msg = context.getString(R.string.vsm_str_log_record_schedule_scan_completed);
                InitScanController.getInstance(context).updateScanFlag(3);
                LogRecorder.writeLog(context, R.string.vsm_str_log_record_schedule_scan_completed);
            } else if (result == 4) {
                msg = context.getString(R.string.vsm_str_log_record_schedule_scan_canceled);
                LogRecorder.writeLog(context, R.string.vsm_str_log_record_schedule_scan_canceled);
            }
        } else if (trigger.equals("DeviceScanInitial")) {
            if (result == 6) {
                msg = context.getString(R.string.vsm_str_log_record_initial_scan_completed);
                LogRecorder.writeLog(context, R.string.vsm_str_log_record_initial_scan_completed);
                InitScanController.getInstance(context).updateScanFlag(3);
            } else if (result == 4) {
                msg = context.getString(R.string.vsm_str_log_record_initial_scan_canceled);
                LogRecorder.writeLog(context, R.string.vsm_str_log_record_initial_scan_canceled);
                InitScanController.getInstance(context).updateScanFlag(2);
            }
        } else if (trigger.equals("OasScanBoot")) {
            // Boot and insertion scans reuse the first-path lookup from the start handler; here
            // exceptions are swallowed without logging and simply leave msg null.
            try {
                PathTargetEnumerator prd
                        = (PathTargetEnumerator) task.getRequest().contents.get(0);

                List<String> pkgList = prd.getPaths();
                if (pkgList != null && pkgList.size() > 0) {
                    final String logPath = pkgList.get(0);
                    if (logPath != null) {
                        if (result == 6) {
                            msg = context.getString(R.string.vsm_str_log_record_on_boot_scan_completed, logPath);
                            LogRecorder.writeLog(context, R.string.vsm_str_log_record_on_boot_scan_completed, logPath);
                        } else if (result == 4) {
                            msg = context.getString(R.string.vsm_str_log_record_on_boot_scan_canceled, logPath);
                            LogRecorder.writeLog(context, R.string.vsm_str_log_record_on_boot_scan_canceled, logPath);
                        }
                    }
                }
            } catch (Exception e) {
            }
        } else if (trigger.equals("OasScanInsertion")) {
            try {
                PathTargetEnumerator prd
                        = (PathTargetEnumerator) task.getRequest().contents.get(0);

                List<String> pkgList = prd.getPaths();
                if (pkgList != null && pkgList.size() > 0) {
                    String logPath = pkgList.get(0);
                    if (logPath != null) {
                        if (result == 6) {
                            LogRecorder.writeLog(context, R.string.vsm_str_log_record_on_insertion_scan_completed, logPath);
                            msg = context.getString(R.string.vsm_str_log_record_on_insertion_scan_completed, logPath);
                        } else if (result == 4) {
                            LogRecorder.writeLog(context, R.string.vsm_str_log_record_on_insertion_scan_canceled, logPath);
                            msg = context.getString(R.string.vsm_str_log_record_on_insertion_scan_canceled, logPath);
                        }
                    }
                }
            } catch (Exception e) {
            }
        }

        if (msg != null) {
            NotificationHelper.showNotification(context, prio, msg);
        }

        // Dates are stored only for a ScanRequest that finished with result 6. LastScanDate is
        // written when the request is async, a date already exists, or the profile flag is off;
        // for example with the profile enabled, no stored date and a non-async request, only
        // LastScanType and LatestScanDate are written.
        if ((task.getRequest() instanceof ScanRequest) && (result == 6)) {
            String tmpScanDate = Settings2.getInstance(context).getString("SCAN", "LastScanDate");
            if (((ScanRequest) task.getRequest()).async || ((tmpScanDate != null && tmpScanDate.length() > 0) || !vsmProfileEnabled)) {
                Settings2.getInstance(context).set("SCAN", "LastScanDate", String.valueOf(System.currentTimeMillis()));
                ConfigPaths.onScanDateChanged();
                if (((ScanRequest) task.getRequest()).async)
                    InitScanController.getInstance(context).updateScanFlag(3);
            }
            Settings2.getInstance(context).set("SCAN", "LastScanType", String.valueOf(scanType));
            Settings2.getInstance(context).set("SCAN", "LatestScanDate", String.valueOf(System.currentTimeMillis()));

        }

        // generate odsSummary message according to parameter
        ScanState scanState = task.getScanState();
        // When in-app stop ods, odsSummary message will not be shown
        if ((stopScanReceiver == null || !stopScanReceiver.stopRequested) && task.getRequest() instanceof ScanRequest) {
            ScanRequest odsRequest = (ScanRequest) task.getRequest();
            // only in-app ods scan will generate odsSummary message
            if ("DeviceScanManual".equals(odsRequest.name)) {
                if (null != scanState) {
                    OdsSummary.showSummary(context, results, scanState, result);
                }

            }
        }

        // Unregistered only after stopRequested has been read above; clearing the field also makes
        // a finish without a matching start skip the unregister call.
        if (stopScanReceiver != null) {
            context.unregisterReceiver(stopScanReceiver);
            stopScanReceiver = null;
        }
    }

    /**
     * Runs for each threat found during a device scan. A scheduled scan bypasses PUP ignoring in
     * applyThreatPolicy, and the same flag is passed to setIgnored. When the policy returns false,
     * meaning nothing was deleted and the PUP rule did not apply, every threat in the result is
     * marked ignored.
     */
    private void handleDetectedThreat(ScanMgr.ScanTask task, ScanResult r) {
        boolean scheduledScan = false;

        if (task.getRequest() instanceof ScanRequest)
            scheduledScan = "DeviceScanSchedule".equals(((ScanRequest) task.getRequest()).name);

        if (applyThreatPolicy(r, scheduledScan, false) == false) {
            // mark the remaining threats as ignored
            for (int i = 0; i < r.getThreats().length; i++) {
                Threat threat = r.getThreats()[i];
                VsmThreatMgr mgr = (VsmThreatMgr) VirusScanManager.getInstance(context).getManager("sdk:ThreatMgr");
                if (mgr != null) {
                    mgr.setIgnored(scheduledScan, threat);
                }
            }
        }
    }

    /**
     * Sends the scan-complete metric twice, as a timing hit with "time" and as an event with
     * "value", both in milliseconds. The three switches and the init-scan setting are read once
     * and shared by both reports.
     */
    private void reportScanComplete(String triggerName, long ms) {
        ReportManager2 reportManager = new ReportManagerDelegate(this.context);
        if (!reportManager.isAvailable2())
            return;

        Report report = ReportBuilder.create("timing");
        report.put("event", "security_scan_complete");
        report.put("feature", "Security");
        report.put("category", "Security Scan");
        report.put("action", "Scan Complete");
        report.put("label", triggerName);
        report.put("time", String.valueOf(ms));

        boolean downloadSwitch;
        downloadSwitch = Settings2.getInstance(context).getBoolean("SETTINGS", "OasSwitch", false);
        boolean ossSwitch;
        ossSwitch = Settings2.getInstance(context).getBoolean("SETTINGS", "OssSwitch", false);
        boolean fileSwitch;
        fileSwitch = Settings2.getInstance(context).getBoolean("SETTINGS", "FilesScan", false);

        // The "global.misc" storage is cast to EditableStorage; its "init_scan_download_app_only"
        // flag defaults to true and is reported as cd48.
        EditableStorage storage =
                (EditableStorage) new StorageManagerDelegate(this.context).getStorage("global.misc");
        boolean initScanAppOnly = storage.getBoolean("init_scan_download_app_only", true);

        report.put("&cd21", downloadSwitch ? "Enabled" : "Disabled");
        report.put("&cd22", ossSwitch ? "Enabled" : "Disabled");
        report.put("&cd23", fileSwitch ? "Enabled" : "Disabled");
        report.put("&cd48", initScanAppOnly ? "Enabled" : "Disabled");

        reportManager.report2(report);

        Log2.debug("REPORT", "reportTimingScanComplete: " + ms);

        // report this again as an event
        report = ReportBuilder.create("event");
        report.put("event", "security_scan_complete");
        report.put("feature", "Security");
        report.put("category", "Security Scan");
        report.put("action", "Scan Complete");
        report.put("label", triggerName);
        report.put("value", String.valueOf(ms));
        report.put("&cd21", downloadSwitch ? "Enabled" : "Disabled");
        report.put("&cd22", ossSwitch ? "Enabled" : "Disabled");
        report.put("&cd23", fileSwitch ? "Enabled" : "Disabled");
        report.put("&cd48", initScanAppOnly ? "Enabled" : "Disabled");
        reportManager.report2(report);
    }

    /**
     * Sends the scan-summary event with the duration in whole seconds and its bucket; for example
     * ms 45000 gives value "45" and cd32 "60". Real-time scans report cd31 as "1", all others the
     * cached package-count bucket, which is null once onThreatsFound has reset it. FilesScan
     * defaults to true here, unlike the other reports.
     */
    private void reportScanSummary(String label, long ms, boolean delta, String trigger) {
        ReportManager2 reportManager = new ReportManagerDelegate(this.context);
        if (!reportManager.isAvailable2())
            return;

        Report report = ReportBuilder.create("event");
        report.put("event", "security_scan_summary");
        report.put("feature", "Security");
        report.put("category", "Security Scan");
        report.put("action", "Scan summary");
        report.put("label", label);
        report.put("value", String.valueOf((int)ms / 1000));
        boolean downloadSwitch;
        downloadSwitch = Settings2.getInstance(context).getBoolean("SETTINGS", "OasSwitch", false);
        boolean ossSwitch;
        ossSwitch = Settings2.getInstance(context).getBoolean("SETTINGS", "OssSwitch", false);
        boolean fileSwitch;
        fileSwitch = Settings2.getInstance(context).getBoolean("SETTINGS", "FilesScan", true);

        EditableStorage storage =
                (EditableStorage) new StorageManagerDelegate(this.context).getStorage("global.misc");
        boolean initScanAppOnly = storage.getBoolean("init_scan_download_app_only", true);

        report.put("&cd21", downloadSwitch ? "Enabled" : "Disabled");
        report.put("&cd22", ossSwitch ? "Enabled" : "Disabled");
        report.put("&cd23", fileSwitch ? "Enabled" : "Disabled");
        report.put("&cd30", delta ? "Delta" : "Not Delta");
        report.put("&cd48", initScanAppOnly ? "Enabled" : "Disabled");
        if ("Real-Time Scan".equals(label)) {
            report.put("&cd31", "1");
        } else {
             report.put("&cd31", packageCountLabel);
        }
        report.put("&cd32", timeBucket((int) ms / 1000));

        // cd33 and cd34 are the engine's current DAT and engine versions; both are left out when
        // no engine instance exists.
        McsScanEngine engine = McsScanEngine.getInstance();
        if (engine != null) {
            String datVer = engine.getDatVersion();
            String build = engine.getEngineVersion();
            report.put("&cd33", datVer);
            report.put("&cd34", build);
        }

        if (!TextUtils.isEmpty(trigger)) {
            report.put("&cd36", trigger);
        }

        reportManager.report2(report);
    }

    /**
     * Handles the outcome of one real-time scan. With no results, an app scan logs the scanned app
     * and shows a clean notification when ScanState reports no infections. Otherwise each result
     * goes through applyThreatPolicy with removed true, so removedThreatCount stays untouched, and
     * results the policy did not handle are marked ignored.
     */
    private void handleRealtimeDetection(String trigger, String packageName, List<ScanResult> results) {
        if (results == null || results.size() <= 0) {
            if (trigger != null && trigger.equals("OasScanApp") && packageName != null) {
                String appName = PackageLabelHelper.getAppName(context, packageName);
                LogRecorder.writeLog(context, R.string.vsm_str_log_record_scanned_pkg, appName);
                boolean isInfected = (ScanState.getInfectedCount() != 0);
                if (!isInfected) {
                    int priority = context.getResources().getInteger(R.integer.vsm_ntf_priority_package_clean);
                    String tickerText = context.getString(R.string.vsm_str_statusbar_notify_package_is_clean, appName);
                    NotificationHelper.showNotification(context, priority, tickerText);
                }
            }
            return;
        }


        for (ScanResult r : results) {
            // Only the first threat of a result is used for the alert, so each result must hold at
            // least one threat.
            Threat t = r.getThreats()[0];

            if (applyThreatPolicy(r, false, true) == false) {
                // mark the remaining threats as ignored
                for (int i = 0; i < r.getThreats().length; i++) {
                    Threat threat = r.getThreats()[i];
                    VsmThreatMgr mgr = (VsmThreatMgr) VirusScanManager.getInstance(context).getManager("sdk:ThreatMgr");
                    if (mgr != null) {
                        mgr.setIgnored(false, threat);
                    }
                }

                // 0: ask the user
                if (scanAction == 0) {
                    // Only app, SMS, MMS and file content raises the alert; results of any other
                    // content type are marked ignored without one.
                    String value = r.getContentType();
                    if (value != null && (value.equals(ContentType.APP.getTypeString()) ||
                            value.equals(ContentType.SMS.getTypeString()) || value.equals(ContentType.MMS.getTypeString())
                            || value.equals(ContentType.FILE.getTypeString())) ) {
                        Log2.debug(TAG, "onScanDetect launch alert details.");
                        AlertDetails.dispatchThreatQuietlyNotify(context, t);
                    }
                }
            }
        }
    }

    /**
     * Real-time detections use the fixed trigger "Real-Time Scan" in the detection events.
     */
    private void reportRealtimeThreats(List<ScanResult> results) {
        if (context != null)
            reportMalwareDetected(context, "Real-Time Scan", results);
    }

    /**
     * Maps a duration in seconds to the upper bound of its bucket: 0 or less gives "", 7 gives
     * "10", 45 gives "60", 600 gives "900" and 1801 gives "More than 1800".
     */
    private String timeBucket(int secondsTotal) {

        if (secondsTotal <= 0) {
            return "";
        } else if (secondsTotal > 0 && secondsTotal <= 5) {
            return String.valueOf(5);
        } else if (secondsTotal > 5 && secondsTotal <= 10) {
            return String.valueOf(10);
        } else if (secondsTotal > 10 && secondsTotal <= 30) {
            return String.valueOf(30);
        } else if (secondsTotal > 30 && secondsTotal <= 60) {
            return String.valueOf(60);
        } else if (secondsTotal > 60 && secondsTotal <= 120) {
            return String.valueOf(120);
        } else if (secondsTotal > 120 && secondsTotal <= 300) {
            return String.valueOf(300);
        } else if (secondsTotal > 300 && secondsTotal <= 900) {
            return String.valueOf(900);
        } else if (secondsTotal > 900 && secondsTotal <= 1800) {
            return String.valueOf(1800);
        }

        return "More than 1800";
    }

    /**
     * Describes the active connection as a short string that the update and scan reports send as
     * their "trigger" and cd36 value. It returns "No Network" when no network satisfies
     * NetworkManager.Constraint.Any, "WiFi" for Wi-Fi, a radio name for the listed mobile
     * subtypes, and null for other connection types or unlisted subtypes.
     */
    private String getNetworkType(Context context) {
        String networkInfo = null;

        ConnectivityManager cm =
                (ConnectivityManager) context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        NetworkManagerDelegate networkManager = new NetworkManagerDelegate(context);
        if (!networkManager.isActiveNetworkSatisfied(NetworkManager.Constraint.Any))
            networkInfo = "No Network";
        else {
            int networkType = activeNetwork.getType();
            int networkSubtype = activeNetwork.getSubtype();

            if (networkType == ConnectivityManager.TYPE_WIFI) {
                networkInfo = "WiFi";
            } else if (networkType == ConnectivityManager.TYPE_MOBILE) {
                switch (networkSubtype) {
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                        networkInfo = "GPRS";
                        break;
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                        networkInfo = "EDGE";
                        break;
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                        networkInfo = "UMTS";
                        break;
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                        networkInfo = "CDMA";
                        break;
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                        networkInfo = "EVDO_0";
                        break;
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                        networkInfo = "EVDO_A";
                        break;
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                        networkInfo = "1xRTT";
                        break;
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                        networkInfo = "HSDPA";
                        break;
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                        networkInfo = "HSUPA";
                        break;
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                        networkInfo = "HSPA";
                        break;
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                        networkInfo = "IDEN";
                        break;
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                        networkInfo = "EVDO_B";
                        break;
                    case TelephonyManager.NETWORK_TYPE_LTE:
                        networkInfo = "LTE";
                        break;
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                        networkInfo = "EHRPD";
                        break;
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                        networkInfo = "HSPAP";
                        break;
                    default:
                        networkInfo = null;
                        break;
                }
            }
        }
        return networkInfo;
    }

    /**
     * Maps a device-scan request name to its report label; any other name, an empty name or a
     * request that is not a ScanRequest gives null.
     */
    private String getScanTriggerLabel(ScanMgr.ScanRequest odsRequest) {
        String label = null;
        if (odsRequest instanceof ScanRequest) {
            ScanRequest r = (ScanRequest) odsRequest;
            String jobValue = r.name;
            if (!TextUtils.isEmpty(jobValue)) {
                if (jobValue.equals("DeviceScanInitial")) {
                    label = "Initial Scan";
                } else if (jobValue.equals("DeviceScanManual")) {
                    label = "In-App Manual Scan";
                } else if (jobValue.equals("DeviceScanSchedule")) {
                    label = "Scheduled Scan";
                } else if (jobValue.equals("DeviceScanWidget")) {
                    label = "Widget Manual Scan";
                }
            }
        }
        return label;
    }

    /**
     * Reports the removal and updates the waiting-threat bookkeeping only when a context is held,
     * then cancels the threat notification when the manager holds no more threats or refreshes it
     * otherwise.
     */
    private void onThreatRemoved(Threat threat) {
        Log2.debug(TAG, "A threat removed.");
        if (context != null) {
            reportMalwareRemoved(context, threat);
            handleRemovingThreat(threat);
        }

        VsmThreatMgr mgr = (VsmThreatMgr) VirusScanManager.getInstance(context).getManager("sdk:ThreatMgr");
        if (mgr != null) {
            if (mgr.getCount() <= 0) {
                NotificationHelper.cancelThreatNotification(context);
            } else {
                NotificationHelper.updateThreatNotification(context, true);
            }
        }
    }

    /**
     * Despite its name, this is what onScanFinished calls; it only writes failure log records for
     * manual, remote and scheduled device scans, and does nothing for other triggers.
     */
    private void onDeviceScanFailed(ScanMgr.ScanTask task) {
        Log2.debug(TAG, "Device scan failed.");
        String trigger = "unknown";
        if (task.getRequest() instanceof ScanRequest)
            trigger = ((ScanRequest) task.getRequest()).name;

        if (TextUtils.isEmpty(trigger)) {
            Log2.debug(TAG, "trigger is empty");
        } else if (trigger.equals("DeviceScanManual") ||
                trigger.equals("DeviceScanRemote")) {

            LogRecorder.writeLog(context, R.string.vsm_str_scan_result_failed);

        } else if (trigger.equals("DeviceScanSchedule")) {
            LogRecorder.writeLog(context, R.string.vsm_str_log_record_schedule_scan_failed);
        }
    }

    /**
     * errorCode is built by onObjectScanned, for example "<HTTP Error + 404>" for a cloud HTTP
     * failure or "No Network" when no code was given; trigger is the network-type string captured
     * at scan start.
     */
    private void reportCloudLookupFailed(String errorCode, String trigger) {
        Log2.debug("REPORT", "into reportEventCloudLookUpFailed");
        final ReportManager2 reportManager = new ReportManagerDelegate(this.context);
        if (!reportManager.isAvailable2())
            return;

        Report report = ReportBuilder.create("event");
        report.put("event", "ops_mc_lookup_failed");
        report.put("feature", "Operations");
        report.put("category", "Operations");
        report.put("action", "MC Lookup Failed");

        report.put("interactive", String.valueOf(false));
        report.put("userInitiated", String.valueOf(true));
        report.put("desired", String.valueOf(false));

        if (errorCode != null)
            report.put("label", errorCode);

        if (trigger != null) {
            report.put("&cd36", trigger);
        }

        reportManager.report2(report);
    }

    /**
     * Logs a newly added threat by content kind and refreshes the threat notification. A
     * ransomware app threat also starts RansomwareService; message threats with a positive count
     * from MessageThreatUtils are logged as infected attachments, others as infected messages, and
     * an empty threat name is replaced by the empty-value string.
     */
    private void onThreatAdded(Threat threat) {
        String type = threat.getInfectedObjType();
        String threatDesc = threat.getName();
        if (TextUtils.isEmpty(threatDesc))
            threatDesc = context.getString(R.string.vsm_str_empty_value);

        if (Log2.isLoggable(TAG, Log.DEBUG)) {
            Log2.debug(TAG, type + " threat added. type:" + threat.getType());
        }


        if (TextUtils.isEmpty(type)) {
            Log2.debug(TAG, "threatType is null");
        } else if (type.equals(ContentType.APP.getTypeString())) {
            if (null != threat.getType() && threat.getType() == Threat.Type.Ransomware) {
                Intent ransomwareserviceMoniter = new Intent(context, RansomwareService.class);
                context.startService(ransomwareserviceMoniter);
            }
            LogRecorder.logScanInfectedPkg(context, threat.getInfectedObjName(), threatDesc);
        } else if (type.equals(ContentType.SMS.getTypeString()) || type.equals(ContentType.MMS.getTypeString())) {
            if (MessageThreatUtils.hasPositiveCount(context, threat)) {
                LogRecorder.logScanInfectedAttach(context, MessageThreatUtils.getThreatContentLocation(context, threat), MessageThreatUtils.getThreatSubject(context, threat),
                        MessageThreatUtils.getThreatAddress(context, threat), ThreatTypeHelper.getTypeName(threat));
            } else {
                LogRecorder.logScanInfectedMsg(context, MessageThreatUtils.getThreatSubject(context, threat), MessageThreatUtils.getThreatAddress(context, threat),
                        threatDesc);
            }
        } else if (type.equals(ContentType.FILE.getTypeString())) {
            LogRecorder.logScanInfectedFile(context, threat.getInfectedObjName(), threatDesc);
        }

        NotificationHelper.updateThreatNotification(context, false);
    }

    /**
     * Runs once, from getInstance. It computes the package count and bucket, caches the threat
     * manager and builds the four listener objects; nothing is attached to the SDK until register
     * is called. A null threatMgr makes the object-result callbacks skip storing scan results.
     */
    private void initListeners() {
        if (installedPackages == null) {
            installedPackages = getInstalledPackages();
        }

        packageCount = installedPackages.size();
        packageCountLabel = countBucket(packageCount);

        threatMgr = (VsmThreatMgr) VirusScanManager.getInstance(context).getManager("sdk:ThreatMgr");


        // Forwards threat additions and removals to the outer handlers; replacements are ignored
        // and getKeys returns null.
        threatListener = new VsmThreatMgr.ThreatEventCallback() {

            @Override
            public void onThreatAdded(Threat threat) {
                VsmGlobalObserver.this.onThreatAdded(threat);
            }

            @Override
            public void onThreatReplaced(Threat threatOrig, Threat threatNew) {
                // no process
            }

            @Override
            public void onThreatRemoved(Threat threat) {
                VsmGlobalObserver.this.onThreatRemoved(threat);
            }

            @Override
            public List<String> getKeys() {
                return null;
            }
        };

        // Tracks one update at a time: onStarted captures start time, network type and old
        // version, onProfileLoaded captures profile data, and onFinished reports and then clears
        // these fields. The fields are shared, so overlapping updates would mix their values.
        updateListener = new McsUpdateMgr.UpdateListener() {
            private UpdateProfile pendingProfile;
            private long startTime = 0;
            private long endTime = 0;
            private String oldMcsVer = null;
            private String newMcsVer = null;
            private String trigger = null;
            private String oldDatVer = null;
            private String defaultTrigger = "unknow";
            // Holds a wake lock between onStarted and onFinished so the device stays awake while
            // an update runs.
            private WakeLockManager mPowerMgr = new WakeLockManager();
            McsUpdateMgr mcsUpdateMgr = (McsUpdateMgr) VirusScanManager.getInstance(
                    VsmGlobalObserver.this.context).getManager("sdk:McsUpdateMgr");

            // An entity-type-2 profile supplies the old DAT version; an entity-type-1 profile is
            // kept for the completion report and, when its status is not 0, 1 or 2, reported as
            // failed right away. The failure report carries oldDatVer only if the type-2 profile
            // arrived first.
            @Override
            public void onProfileLoaded(UpdateProfile profile) {
                if (profile == null)
                    return;

                Log2.debug("REPORT", "reportUpdateProfile profile.getEntityType() : " + profile.getEntityType());
                if (profile.getEntityType() == 2) {
                    oldDatVer = profile.getOldVer();
                }

                if (profile.getEntityType() == 1) {
                    pendingProfile = profile;

                    if (profile.getUpdateStatus() != 0 &&
                            profile.getUpdateStatus() != 1 &&
                            profile.getUpdateStatus() != 2) {

                        reportUpdateFailed(profile, oldDatVer, trigger);
                    }
                }

            }

            // Records start time, network type and the current update version before notifying and
            // reporting, so onFinished can compute elapsed time and compare versions.
            @Override
            public void onStarted(McsUpdateMgr.UpdateTask task) {
                Log2.debug(TAG, "Update started.");
                startTime = System.currentTimeMillis();
                trigger = getNetworkType(context);

                if (mcsUpdateMgr != null) {
                    oldMcsVer = mcsUpdateMgr.getUpdateVersion();
                    if (Log2.isLoggable(TAG, Log.DEBUG)) {
                        Log2.debug(TAG, "oldMcsVer: " + oldMcsVer);
                    }
                }



                Log2.debug(TAG, "mPowerMgr.acquire().");
                // Five minutes, 300000 ms, bounds the wake lock if onFinished never releases it.
                mPowerMgr.acquire(context, 5 * 60 * 1000l);
                notifyUpdateStarted(task);

                reportUpdateStarted(task, trigger);
            }

            @Override
            public void onProgress(McsUpdateMgr.UpdateTask task) {

            }

            // Releases the wake lock first so later handling cannot keep it held, then runs the
            // finish handling and sends the completion report only if a type-1 profile was loaded.
            // Clearing the per-update fields afterwards keeps values from leaking into the next
            // update; exceptions are caught and logged.
            @Override
            public void onFinished(McsUpdateMgr.UpdateTask task) {
                Log2.debug(TAG, "Update finished.");
                try {
                    endTime = System.currentTimeMillis();
                    if (mcsUpdateMgr != null) {
                        newMcsVer = mcsUpdateMgr.getUpdateVersion();
                    }

                    Log2.debug(TAG, "mPowerMgr.release().");
                    mPowerMgr.release();
                    onUpdateFinished(task, newMcsVer, oldMcsVer);

                    if (pendingProfile != null) {
                        reportUpdateComplete(task, pendingProfile, oldDatVer, endTime - startTime, trigger);
                        pendingProfile = null;
                    }
                    trigger = null;
                    oldDatVer = null;
                    startTime = 0;
                    endTime = 0;
                    newMcsVer = null;
                    oldMcsVer = null;
                } catch (Exception e) {
                    Log2.debug(TAG, "Exception in VSMGlobalObserver:" + e.toString());
                }
            }
        };

        // Device-scan listener with fields shared across tasks: start and end times, network type,
        // the two cloud-prevention flags and the delta flag. reportedFailures tracks per task
        // whether a cloud lookup failure has already been reported.
        deviceScanListener = new ScanMgr.ScanListener() {
            long startTime = 0;
            long endTime = 0;
            private String trigger = null;
            private boolean preventScheduleByCloud = false;
            private boolean preventManualByCloud = false;
            private boolean delta = false;
            private Map<ScanMgr.ScanTask, Boolean> reportedFailures = new HashMap<ScanMgr.ScanTask, Boolean>();

            // Seeds reportedFailures with false so onObjectScanned can read the task's entry, and
            // reads both cloud-prevention preferences, each defaulting to true, before the start
            // handling and report.
            @Override
            public void onScanStarted(ScanMgr.ScanTask task) {
                reportedFailures.put(task, false);

                trigger = getNetworkType(context);
                startTime = System.currentTimeMillis();
                preventScheduleByCloud = PrefStorage.getBoolean(context, "enable_prevent_schedule_mcs_scan_by_cloud", true);
                preventManualByCloud = PrefStorage.getBoolean(context, "enable_prevent_mcs_scan_by_cloud", true);
                if (Log2.isLoggable(TAG, Log.DEBUG)) {
                    Log2.debug(TAG, "enable_prevent_schedule_mcs_scan_by_cloud : " + preventScheduleByCloud);
                    Log2.debug(TAG, "enable_prevent_mcs_scan_by_cloud : " + preventManualByCloud);
                }
                onDeviceScanStarted(task);
                reportScanInitiated(task.getRequest());
            }

            // Only failure log records are written here; completion work happens in
            // onThreatsFound.
            @Override
            public void onScanFinished(ScanMgr.ScanTask task) {
                onDeviceScanFailed(task);
            }

            // Serves as the completion callback: each threat becomes a single-threat ScanResult,
            // the task's failure entry is dropped, and detections, timing, finish handling and
            // summary are sent in that order. For example a start at 1000 and end at 61000 gives
            // 60000 ms, summary value 60 and bucket "60". The shared package count, trigger and
            // delta flag are then reset.
            @Override
            public void onThreatsFound(ScanMgr.ScanTask task, int result, List<Threat> threats) {
                List<ScanResult> results = new ArrayList<ScanResult>();
                for (Threat t : threats) {
                    results.add(ScanResult.create(t.getScanObj(), new Threat[] {t}, null));
                }

                reportedFailures.remove(task);
                endTime = System.currentTimeMillis();
                reportScanDetections(task.getRequest(), results);
                reportScanTiming(task.getRequest(), endTime - startTime);
                onDeviceScanFinished(task, result, results);
                reportDeviceScanSummary(task.getRequest(), endTime - startTime, result, delta, trigger);

                //reset
                installedPackages = null;
                packageCount = 0;
                packageCountLabel = null;
                trigger = null;
                delta = false;
            }

            // Logs any cloud failure properties, latches delta to true at the first object flagged
            // as a delta scan, and reports at most one cloud lookup failure per task. Fail types 1
            // and 2 give an HTTP error label or "No Network" when no code is set; type 8 with a
            // code gives an application error label.
            @Override
            public void onObjectScanned(ScanMgr.ScanTask task, ScanObj obj) {
                if (obj != null) {
                    Integer failType = (Integer) obj.getProperty("CloudAppScanner.FailType");
                    Integer failCode = (Integer) obj.getProperty("CloudAppScanner.FailCode");
                    if (failType != null) {
                        if (Log2.isLoggable(TAG, Log.DEBUG)) {
                            Log2.debug(TAG, "cloud scan failed type is " + failType.intValue());
                        }
                    }

                    if (failCode != null) {
                        if (Log2.isLoggable(TAG, Log.DEBUG)) {
                            Log2.debug(TAG, "cloud scan failed  code is " + failCode.intValue());
                        }
                    }

                    // get isDeltaScan info
                    if (!delta) {
                        Boolean isDeltaScan = (Boolean) obj.getProperty("DeltaAppScan.IsDeltaScan");
                        if (isDeltaScan != null && isDeltaScan.booleanValue()) {
                            delta = true;
                            // The delta property is removed once read, and later objects are not
                            // checked because delta stays true until the scan finishes.
                            obj.removeProperty("DeltaAppScan.IsDeltaScan");
                        }
                    }

                    // report a cloud lookup failure only once per task
                    if ((failType != null && failType.intValue() == 2)
                            || (failType != null && failType.intValue() == 1)) {
                        if (failCode != null) {
                            String errorCode = "<HTTP Error + " + failCode.intValue() + ">";
                            // reportedFailures.get relies on onScanStarted having stored an entry
                            // for this task; after onThreatsFound removes it, the lookup returns
                            // null.
                            if (!reportedFailures.get(task)) {
                                reportCloudLookupFailed(errorCode, trigger);
                                reportedFailures.put(task, true);
                            }
                        } else {
                            if (!reportedFailures.get(task)) {
                                reportCloudLookupFailed("No Network", trigger);
                                reportedFailures.put(task, true);
                            }
                        }
                    } else if (failType != null && failType.intValue() == 8 && failCode != null) {
                        String errorCode = "<Application Error + " + failCode.intValue() + ">";
                        if (!reportedFailures.get(task)) {
                            reportCloudLookupFailed(errorCode, trigger);
                            reportedFailures.put(task, true);
                        }
                    }
                }
            }

            // Applies cloud-based skipping before storing the object's result code under its URI
            // in the threat manager.
            @Override
            public void onObjectResult(ScanMgr.ScanTask task, ScanObj obj, int result) {
                if (threatMgr != null) {
                    preventScanIfNeeded(task, obj);

                    threatMgr.setIntProperty(obj.getUri(), result);
                }
            }

            // Wraps the threat in a single-threat ScanResult so the same policy code serves device
            // and real-time scans.
            @Override
            public void onThreat(ScanMgr.ScanTask task, Threat threat) {
                ScanResult r = ScanResult.create(threat.getScanObj(), new Threat[] {threat}, null);
                preventScanIfNeeded(task, r.getScanObj());

                handleDetectedThreat(task, r);
            }

            // Marks the object to be skipped for scheduled scans when preventScheduleByCloud is
            // set and for manual scans when preventManualByCloud is set; both default to true, and
            // other request names are never skipped.
            private void preventScanIfNeeded(ScanMgr.ScanTask task, ScanObj obj) {
                if (task.getRequest() instanceof ScanRequest) {
                    String eventVal = ((ScanRequest) task.getRequest()).name;

                    boolean scheduledScan = "DeviceScanSchedule".equals(eventVal);
                    boolean isManualScan = "DeviceScanManual".equals(eventVal);

                    if ((preventScheduleByCloud && scheduledScan) || (preventManualByCloud && isManualScan)) {
                        obj.skipScan();
                    }
                }
            }
        };

        // Real-time listener: onPropertyChanged marks the start, onReport marks the end, and the
        // field trigger holds the network type while the callback parameters carry the scan-kind
        // name.
        realtimeScanListener = new ScanEventMgr.ScanEventListener() {
            long startTime = 0;
            long endTime = 0;
            private String trigger = null;

            @Override
            public void onObject(ScanObj obj, int result) {
                if (threatMgr != null) {
                    threatMgr.setIntProperty(obj.getUri(), result);
                }
            }

            @Override
            public void onResult(ScanResult arg0) {
                // nothing to do here
            }

            // The trigger parameter shadows the field, so this.trigger gets the network type while
            // the bare trigger is the scan kind; message scans do not send a started report.
            @Override
            public void onPropertyChanged(String trigger, String packageName) {
                Log2.debug(TAG, "Real-time scan started.");
                this.trigger = getNetworkType(context);
                this.startTime = System.currentTimeMillis();

                if (context != null && !"OasScanMsg".equals(trigger))
                    reportRealTimeScanStarted(context, trigger);

                return;
            }

            // Message scans and null triggers skip the complete and detection reports, but every
            // report still reaches handleRealtimeDetection so policy and notifications apply.
            @Override
            public void onReport(String trigger, String packageName, List<ScanResult> results) {
                endTime = System.currentTimeMillis();

                if (trigger != null && !trigger.equals("OasScanMsg")) {
                    reportRealTimeScanComplete(endTime - startTime, this.trigger);
                    reportRealtimeThreats(results);
                }

                Log2.debug(TAG, "Real-time scan finished.");
                handleRealtimeDetection(trigger, packageName, results);
            }
        };
    }

    /**
     * Returns false for a null or empty URI without taking the lock; otherwise membership is
     * checked under waitingThreatsLock.
     */
    private boolean isWaitingThreat(String threatUri) {
        if (!TextUtils.isEmpty(threatUri)) {
            synchronized (waitingThreatsLock) {
                return (waitingThreats != null) && waitingThreats.contains(threatUri);
            }
        }
        return false;
    }

    /**
     * Always returns a non-null list: empty when there is no package manager or listing the apps
     * throws, while an exception for a single entry skips only that entry. Own packages and system
     * apps that were never updated are left out, so the count reflects user-facing apps.
     */
    private List<String> getInstalledPackages() {
        List<String> packages = null;

        PackageManager packageMgr;
        if (context.getPackageManager() == null) {
            if (Log2.isLoggable(TAG, Log.DEBUG)) {
                Log2.debug(TAG, "package manager is null");
            }
            packages = new ArrayList<String>();
        } else {
            packages = new ArrayList<String>();
            try {
                packageMgr = context.getPackageManager();
                List<ApplicationInfo> mPackageList = packageMgr.getInstalledApplications(0);
                if (Log2.isLoggable(TAG, Log.DEBUG)) {
                    Log2.debug(TAG, "the installed package size is !" + mPackageList.size());
                }
                for (int i = 0; i < mPackageList.size(); i++) {
                    ApplicationInfo ai = mPackageList.get(i);

                    if (ai != null) {
                        try {
                            if (isOwnPackage(ai.packageName) || isSystemApp(ai)) {
                                // ignore own package, or system app
                            } else {
                                packages.add(ai.packageName);
                            }
                        } catch (Exception e) {
                            if (Log2.isLoggable(TAG, Log.DEBUG)) {
                                Log2.debug(TAG, "exception happened!", e);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                if (Log2.isLoggable(TAG, Log.DEBUG)) {
                    Log2.debug(TAG, "exception happened!", e);
                }
                packages = new ArrayList<String>();
            }
        }
        return packages;
    }

    /**
     * Attaches each listener to its manager when the manager exists, loads the scan action and PUP
     * flag, and subscribes to setting changes; the flag makes repeated calls no-ops until
     * unregister runs.
     */
    public void register() {
        if (!observersRegistered) {
            VsmThreatMgr mgr1 = (VsmThreatMgr) VirusScanManager.getInstance(context).getManager("sdk:ThreatMgr");
            if (mgr1 != null) {
                mgr1.addEventCallback(threatListener);
            }

            McsUpdateMgr mgr2 = (McsUpdateMgr) VirusScanManager.getInstance(context).getManager("sdk:McsUpdateMgr");
            if (mgr2 != null) {
                mgr2.addListener(updateListener);
            }

            ScanMgr mgr3 = (ScanMgr) VirusScanManager.getInstance(context).getManager("sdk:DeviceScanMgr");
            if (mgr3 != null) {
                mgr3.addScanListener(deviceScanListener);
            }

            ScanEventMgr mgr4 = (ScanEventMgr) VirusScanManager.getInstance(context).getManager("sdk:RealtimeScanMgr");
            if (mgr4 != null) {
                mgr4.addListener(realtimeScanListener);
            }

            // Cached before subscribing, so detections arriving before the first setting change
            // already use the stored values.
            scanAction = Settings2.getInstance(context).getInt("SETTINGS", "ScanAction", 0);
            pupScan = Settings2.getInstance(context).getBoolean("SETTINGS", "PupScan", true);
            Settings2.getInstance(context).registerListener(this);

            observersRegistered = true;
        }
    }

    /**
     * Checks and removes the URI under one lock, so two removals of the same waiting threat raise
     * the "vsm_share" count by 1 only once. Java monitors are reentrant, so the nested
     * synchronized blocks in isWaitingThreat and removeWaitingThreat do not block here.
     */
    public void handleRemovingThreat(Threat threat) {
        if (threat != null) {
            String uri = threat.getUri();
            Log2.debug("Share_Trigger", "handleRemovingThreat, threat uri is: " + uri);
            synchronized (waitingThreatsLock) {
                if (isWaitingThreat(uri)) {
                    Log2.debug("Share_Trigger", "handleRemovingThreat, increase trigger count for " + uri);
                    removeWaitingThreat(uri);
                    ShareManager.getInstance(context).increaseCount("vsm_share", 1L);
                } else {
                    Log2.debug("Share_Trigger", "handleRemovingThreat, " + uri + " is not waiting to remove");
                }
            }
        }
    }

    /**
     * A change to either key reloads both cached values. pupScan true removes the PUP filter by
     * its key, while false adds a new PupThreatFilter callback to the threat manager on each such
     * change.
     */
    @Override
    public void onSettingChanged(String key, String value) {
        if (key != null &&
                (key.equals("ScanAction") || key.equals("PupScan"))) {
            scanAction = Settings2.getInstance(context).getInt("SETTINGS", "ScanAction", 0);
            pupScan = Settings2.getInstance(context).getBoolean("SETTINGS", "PupScan", true);

            VsmThreatMgr mgr = (VsmThreatMgr) VirusScanManager.getInstance(context).getManager("sdk:ThreatMgr");
            if (mgr != null) {
                if (pupScan) {
                    // Stop ignoring PUP
                    mgr.removeByKey(PupThreatFilter.getKey());
                } else {
                    mgr.addEventCallback(new PupThreatFilter());
                }
            }
        }
    }

    /**
     * True only for apps with FLAG_SYSTEM but without FLAG_UPDATED_SYSTEM_APP; a system app that
     * received an update counts as a user app and stays in the package list.
     */
    boolean isSystemApp(ApplicationInfo ai) {
        boolean isSysApp = (ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
        boolean isSysUpd = (ai.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0;
        return isSysApp && !isSysUpd;
    }

    /**
     * Returns true when the PUP rule applies or an automatic delete succeeded, and false
     * otherwise, which callers take as a signal to mark the threats ignored. The PUP rule applies
     * only when pupScan is off and the scan is not scheduled, and returns at the first PUP,
     * Suspicious, adware or spyware threat without acting on it.
     */
    public boolean applyThreatPolicy(ScanResult r, boolean scheduledScan, boolean removed) {
        boolean applied = false;

        if (r != null) {
            // Ignore PUP
            if (pupScan == false && scheduledScan == false) {
                for (int i = 0; i < r.getThreats().length; i++) {
                    Threat t = r.getThreats()[i];
                    if (t.getType().equals(Threat.Type.PUP) ||
                            t.getType().equals(Threat.Type.Suspicious) ||
                            t.getType().equals(Threat.Type.PUP_ADWARE) ||
                            t.getType().equals(Threat.Type.PUP_SPYWARE)) {
                        return true;
                    }
                }
            }

            // 1: remove threats automatically
            if (scanAction == 1) {
                // Automatic removal acts on the first threat only and goes by the result's content
                // type; SMS, MMS, file and app content each log their own entries after a
                // successful delete, and other content types are left alone.
                Threat threat = r.getThreats()[0];

                if (threat != null) {
                    String pkgDesc = threat.getName();
                    if (TextUtils.isEmpty(pkgDesc)) {
                        pkgDesc = context.getString(R.string.vsm_str_empty_value);
                    }

                    if (ContentType.SMS.getTypeString().equals(r.getContentType()) ||
                            ContentType.MMS.getTypeString().equals(r.getContentType())) {
                        String msgSubject = null;
                        String msgAdd = null;
                        String msgUri = null;

                        msgSubject = MessageThreatUtils.getThreatSubject(context, threat);
                        msgAdd = MessageThreatUtils.getThreatAddress(context, threat);
                        msgUri = MessageThreatUtils.getThreatContentLocation(context, threat);

                        if (ScanState.performAction(ActionType.Delete.getTypeString(), r, null, true)) {
                            if (MessageThreatUtils.hasPositiveCount(context, threat)) {
                                LogRecorder.logScanInfectedAttach(context, msgUri, msgSubject, msgAdd, ThreatTypeHelper.getTypeName(threat));
                            } else {
                                LogRecorder.logScanInfectedMsg(context, msgSubject, msgAdd, pkgDesc);
                            }
                            LogRecorder.logMessageDeleted(context, msgSubject, msgAdd);
                            applied = true;

                            // removed is true for real-time calls, so only device-scan deletions
                            // raise removedThreatCount.
                            if (!removed) {
                                synchronized (scanCountLock) {
                                    ++removedThreatCount;
                                }
                            }

                        }
                    } else if (ContentType.FILE.getTypeString().equals(r.getContentType())) {
                        // delete file
                        if (ScanState.performAction(ActionType.Delete.getTypeString(), r, null, true)) {
                            //send report before really delete the file
                            LogRecorder.logScanInfectedFile(context, threat.getInfectedObjName(), pkgDesc);
                            applied = true;
                            if (!removed) {
                                synchronized (scanCountLock) {
                                    ++removedThreatCount;
                                }
                            }
                            LogRecorder.logFileDeleted(context, threat.getInfectedObjName());
                        }
                    } else if (ContentType.APP.getTypeString().equals(r.getContentType())) {
                        if (ScanState.performAction(ActionType.Delete.getTypeString(), r, null, true)) {
                            //report before delete
                            LogRecorder.logScanInfectedPkg(context, threat.getInfectedObjName(), pkgDesc);
                            applied = true;

                            if (!removed) {
                                synchronized (scanCountLock) {
                                    ++removedThreatCount;
                                }
                            }
                            LogRecorder.logPackageDeleted(context, threat.getInfectedObjName());
                        }
                    }
                }
            }
        }
        return applied;
    }

    /**
     * Matches a non-empty package name against three fixed prefixes; getInstalledPackages uses it
     * to leave the app's own packages out of the count.
     */
    boolean isOwnPackage(String pkgName) {
        return !TextUtils.isEmpty(pkgName) && (pkgName.startsWith("com.zenrivio")
                || pkgName.startsWith("com.quavevex") || pkgName.startsWith("com.intel"));
    }

    /**
     * Detaches every listener and the settings subscription that register attached; it does
     * nothing unless register ran first.
     */
    public void unregister() {
        if (observersRegistered) {
            VsmThreatMgr mgr = (VsmThreatMgr) VirusScanManager.getInstance(context).getManager("sdk:ThreatMgr");
            if (mgr != null) {
                mgr.removeEventCallback(threatListener);
            }

            McsUpdateMgr mgr2 = (McsUpdateMgr) VirusScanManager.getInstance(context).getManager("sdk:McsUpdateMgr");
            if (mgr2 != null) {
                mgr2.removeListener(updateListener);
            }

            ScanMgr mgr3 = (ScanMgr) VirusScanManager.getInstance(context).getManager("sdk:DeviceScanMgr");
            if (mgr3 != null) {
                mgr3.removeScanListener(deviceScanListener);
            }

            ScanEventMgr mgr4 = (ScanEventMgr) VirusScanManager.getInstance(context).getManager("sdk:RealtimeScanMgr");
            if (mgr4 != null) {
                mgr4.removeListener(realtimeScanListener);
            }

            Settings2.getInstance(context).unregisterListener(this);
            observersRegistered = false;
        }
    }

    /**
     * Returns false for an empty URI or one already in the set; the set is recreated under the
     * lock if it has been set to null.
     */
    public boolean addWaitingThreat(String threatUri) {
        if (TextUtils.isEmpty(threatUri))
            return false;

        synchronized (waitingThreatsLock) {
            if (waitingThreats == null) {
                waitingThreats = new HashSet<String>();
            }
            if (Log2.isLoggable("Share_Trigger", Log.DEBUG)) {
                Log2.debug("Share_Trigger", "add waiting threat: " + threatUri);
            }
            return waitingThreats.add(threatUri);
        }
    }

    /**
     * Read under scanCountLock because applyThreatPolicy may raise the count from scan callbacks
     * on other threads.
     */
    public int getRemovedThreatCount() {
        synchronized (scanCountLock) {
            return removedThreatCount;
        }
    }

    /**
     * Returns true only when the URI was present and removed.
     */
    public boolean removeWaitingThreat(String threatUri) {
        synchronized (waitingThreatsLock) {
            if (waitingThreats == null) {
                return false;
            } else {

                if (Log2.isLoggable("Share_Trigger", Log.DEBUG)) {
                    Log2.debug("Share_Trigger", "remove waiting threat: " + threatUri);
                }
                return waitingThreats.remove(threatUri);
            }
        }
    }

    /**
     * Listens for the customized stop-scan action during a device scan; it cancels all scans and
     * sets stopRequested, which onDeviceScanFinished reads to suppress the summary. The action is
     * compared again on receipt, and any exception, such as a null action, is logged.
     */
    private class StopScanReceiver extends BroadcastReceiver {
        public boolean stopRequested = false;

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (intent.getAction().equals(Customization.getInstance(VsmGlobalObserver.this.context).getString(Customization.CustomizedString.ACTION_STOP_SCAN))) {
                    ScanUtils.cancelScans(VsmGlobalObserver.this.context);
                    stopRequested = true;
                }
            } catch (Exception e) {
                Log2.debug(TAG, "ExStopScanReceiver", e);
            }
        }
    }
}
