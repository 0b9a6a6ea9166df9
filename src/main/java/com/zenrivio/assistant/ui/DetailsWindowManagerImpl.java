/*
 * Registers, at construction, which floating details window each status condition maps to, with a
 * priority for each window, through FloatingViewManager's addMonitor(). Four windows follow a
 * named status being Reminding or Risk. The default window has an always-true condition at
 * priority -1. The monetization consent window asks MonetizationUtils each time its condition is
 * checked.
 */
package com.zenrivio.assistant.ui;

import android.content.Context;

import com.zenrivio.assistant.share.MonetizationUtils;
import com.zenrivio.floatingwindow.FloatingViewManager;
import com.zenrivio.floatingwindow.StatusManager;
import com.zenrivio.floatingwindow.StatusManager.Status;

public class DetailsWindowManagerImpl extends FloatingViewManager {
    private static final String TAG = "DetailsWindowManagerImpl";
    private Context mContext;

    /**
     * Priority for each monitored window, passed to addMonitor(); only the default entry uses -1.
     */
    private static final int PRIOR_DEFAULT = -1;
    private static final int PRIOR_SHARE = 0;
    private static final int PRIOR_MEM = 1;
    private static final int PRIOR_BO = 2;
    private static final int PRIOR_AP = 3;
    private static final int PRIOR_VSM = 4;
    private static final int PRIOR_MONETIZATION_CONSENT = 5;

    public static String VIEW_NAME_AP = "com.zenrivio.assistant.ui.APDetailsWindow";
    public static String VIEW_NAME_VSM = "com.zenrivio.assistant.ui.ThreatDetailsWindow";

    public static String VIEW_NAME_MEM = "default_mem";
    public static String VIEW_NAME_BO = "default_bo";

    public static String VIEW_NAME_SHARE = "com.zenrivio.assistant.ui.ShareDetailsWindow";
    public static String VIEW_NAME_STORAGE_PERMISSION = "com.zenrivio.assistant.ui.StoragePermissionWindow";
    public static String VIEW_NAME_SYSTEM_SETTING_PERMISSION = "com.zenrivio.assistant.ui.SystemSettingsWindow";

    public static String VIEW_NAME_MONETIZATION_CONSENT =
            "com.zenrivio.assistant.ui.MonetizationConsentDetailsWindow";

    public static String DETAIL_VIEW_BO_NAME = "com.zenrivio.assistant.ui.BODetailsWindow";

    /**
     * Wraps the status name and its accepted statuses in a StatusMonitorCondition; it passes
     * mContext, so it must not run before mContext is set.
     */
    private void addStatusMonitor(String moniterStatus, String viewName, int priority, Status... satuses) {
        addMonitor(viewName, priority, new StatusMonitorCondition(mContext, moniterStatus, satuses));
    }

    public DetailsWindowManagerImpl(Context context) {
        super(context);
        // Assigned before any monitor is added, because addStatusMonitor() and the consent
        // condition both read it.
        mContext = context.getApplicationContext();

        addStatusMonitor("memory_usage",    VIEW_NAME_MEM, PRIOR_MEM, StatusManager.Status.Reminding, StatusManager.Status.Risk);
        addStatusMonitor("battery_optimize",    DETAIL_VIEW_BO_NAME, PRIOR_BO, StatusManager.Status.Reminding, StatusManager.Status.Risk);
        addStatusMonitor("notable_app",     VIEW_NAME_AP, PRIOR_AP, StatusManager.Status.Reminding, StatusManager.Status.Risk);
        addStatusMonitor("threat",          VIEW_NAME_VSM, PRIOR_VSM, StatusManager.Status.Reminding, StatusManager.Status.Risk);
        addMonitor(VIEW_NAME_DEFAULT, PRIOR_DEFAULT, new AlwaysTrueCondition());
        // The status is read inside matches(), so the consent decision reflects the status at
        // check time rather than at construction.
        addMonitor(VIEW_NAME_MONETIZATION_CONSENT, PRIOR_MONETIZATION_CONSENT, new MonitorCondition(){
            @Override
            public boolean matches(){
                Status status = StatusManager.getInstance(mContext).getStatus();
                return MonetizationUtils.shouldShowConsent(mContext, status);
            }
        });
    }
}
