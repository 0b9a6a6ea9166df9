package com.zenrivio.AppPrivacy.cloudscan;

import android.content.Context;

import com.zenrivio.ap.managers.AppPrivacyManager;

/**
 * Starts the privacy scans of all apps (type 1 = initial, 2 = scheduled).
 */
public class PrivacyScanMgr {
    private static PrivacyScanMgr instance = null;
    private final Context context;

    private PrivacyScanMgr(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized PrivacyScanMgr getInstance(Context context) {
        if (instance == null) {
            instance = new PrivacyScanMgr(context);
        }
        return instance;
    }

    /**
     * @return the task that ends with the scan, or null when no scan was started (one is running).
     */
    public ScheduleScanReminder.ScanReminderTask startScan(int type, ScheduleScanReminder.ScanReminderTask task) {
        return AppPrivacyManager.getInstance(context).startScan(task) ? task : null;
    }
}
