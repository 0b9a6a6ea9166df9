/*
 * Builds the system-optimization report tile: a status text from StatusManager2 followed by
 * last-run lines for memory cleaning and battery extension, each added only when its feature is
 * available and enabled. onStart starts StatusManager2, observes it, and subscribes to the mc.cfg
 * storage and to the battery mode and extend managers; onStop stops and unsubscribes them. Every
 * notification ends in refreshRunnable, which rebuilds the title and summary on the UI thread: a
 * status snapshot, a last_mem_clean storage change, a manual extend or a mode apply. The primary
 * action opens the sysoptimize screen through an intent.
 */
package com.zenrivio.so.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.Html;

import com.zenrivio.android.collect.TaskExecutor;
import com.zenrivio.android.collect.UiThread;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.android.settings.EditableStorage;
import com.zenrivio.android.settings.StorageManagerDelegate;
import com.zenrivio.batteryadvisor.extend.BatteryExtendManager;
import com.zenrivio.batteryadvisor.newmode.BatteryMode;
import com.zenrivio.batteryadvisor.newmode.BatteryModeManager;
import com.zenrivio.batteryadvisor.newmode.OptimizationManager;
import com.zenrivio.batteryadvisor.storage.BaConfig;
import com.zenrivio.license.FeatureChecker;
import com.zenrivio.fragment.toolkit.SecurityReportEntryFragment;
import com.zenrivio.mc.data.MemoryCleanData;
import com.zenrivio.resources.ResourceIds;
import com.ixsarix.utils.StringFormatter;
import com.ixsarix.utils.TimeUtils;

import java.util.Observable;
import java.util.Observer;

public class SOActivityReportFragment extends SecurityReportEntryFragment
        implements EditableStorage.ChangeListener, BatteryExtendManager.ExtendListener,
        BatteryModeManager.ModeListener, Observer {

    private final String logTag = "SOActivityReportFragment";
    private final String sysOptimizeAction = "mcafee.intent.action.main.sysoptimize";
    /**
     * Handler from TaskExecutor. onResume posts to it first, and the refresh then moves to the UI
     * thread through refreshReportOnUi.
     */
    private final Handler handler = TaskExecutor.getHandler();

    /**
     * Latest StatusManager2 snapshot. refreshReport replaces it with a fresh getStatus each time,
     * so a snapshot saved by update is not the one shown.
     */
    private StatusManager2.StatusSnapshot reportInfo;
    /**
     * Set in onStart only when the battery feature is available and enabled, so either field may
     * stay null; onStop checks before removing listeners.
     */
    private BatteryModeManager batteryModeManager;
    private BatteryExtendManager batteryExtendManager;

    /**
     * Picks one phrasing from elapsed whole days and fractional hours. 183 days or more gives the
     * six-month message. On the same day, 0 < hours < 1 gives the less-than-an-hour text, 1 or
     * more hours are truncated (2.9 gives 2), and 0 or fewer hours give up to date. Exactly one
     * day uses days_1, and other counts such as 2 to 182 use days_other with the count. Callers
     * wrap this call in a catch-all.
     */
    private String formatLastUpdate(Context context, long lastUpdate) {
        final String updateDate = TimeUtils.formatDate(context, lastUpdate);
        final int ddays = TimeUtils.getDaysSince(lastUpdate);
        final double dhours = TimeUtils.getHoursSince(lastUpdate);
        final StringBuffer stbTimeStamp = new StringBuffer();

        if (ddays >= 183) {
            stbTimeStamp.append(StringFormatter.format(
                    getString(ResourceIds.StringRes.report_state_over_six_months),
                    new String[] {updateDate}
            ));
        } else if (ddays == 0) {
            if (dhours > 0) {
                if (dhours < 1) {
                    stbTimeStamp.append(StringFormatter.format(
                            getString(ResourceIds.StringRes.report_state_lessthan_an_hour_ago),
                            new String[] {updateDate}
                    ));
                } else {
                    stbTimeStamp.append(StringFormatter.format(
                            getString(ResourceIds.StringRes.report_state_hours_ago),
                            new String[] {Integer.toString((int) dhours), updateDate}
                    ));
                }
            } else {
                stbTimeStamp.append(getString(ResourceIds.StringRes.report_state_uptodate));
            }
        } else if (ddays == 1) {
            stbTimeStamp.append(StringFormatter.format(
                getString(ResourceIds.StringRes.report_state_days_1),
                new String[] {updateDate}
            ));
        } else {
            stbTimeStamp.append(StringFormatter.format(
                getString(ResourceIds.StringRes.report_state_days_other),
                new String[] {Integer.toString(ddays), updateDate}
            ));
        }

        return stbTimeStamp.toString();
    }

    /**
     * A zero last-clean time means no clean has run and shows the uncompleted text; a formatting
     * failure leaves the literal Exception. The time is appended to the label string, not passed
     * as a format argument.
     */
    private String getMemoryCleanSummary(Context context) {
        long lastUpdateTime = MemoryCleanData.getLastCleanTime(context);
        String updateTime = getResources()
                .getString(com.zenrivio.resources.ResourceIds.StringRes.uncompleted);

        if (lastUpdateTime != 0) {
            updateTime = "Exception";
            try {
                updateTime = formatLastUpdate(context, lastUpdateTime);
            } catch (Exception e) {
            }
        }
        return context
                .getString(com.zenrivio.resources.ResourceIds.StringRes.last_date_memory_clear)
                + updateTime;
    }

    private String getBatteryExtendSummary(Context context) {
        long lastTimeAuto = BaConfig.getLong(context, "last extend auto");
        long lastTimeManual = BaConfig.getLong(context, "last extend manual");

        // The later of the auto and manual timestamps wins, so auto 1000 and manual 2000 give
        // 2000. If both are zero, the uncompleted text is shown.
        long newLastTime = lastTimeAuto > lastTimeManual ? lastTimeAuto : lastTimeManual;
        String updateTime = getResources()
            .getString(ResourceIds.StringRes.uncompleted);

        if (newLastTime != 0) {
            updateTime = "Exception";
            try {
            updateTime = formatLastUpdate(context, newLastTime);
            } catch (Exception e) {
            }
        }
        // Unlike the memory line, the time fills a format argument of the label string.
        return context
            .getString(ResourceIds.StringRes.so_acitivty_report_last_date_battery_extended, updateTime);
    }

    /**
     * Must run on the UI thread and is reached through refreshRunnable. Each feature line is
     * prefixed with <br/> and the status text is put in front, so status A and memory line B give
     * A<br/>B.
     */
    private void refreshReport(){
        Activity activity = getActivity();
        if (activity != null){
            setTitle(Html.fromHtml(activity.getString(ResourceIds.StringRes.so_title)));
            FeatureChecker mc_checker = new FeatureChecker(
                    activity,
                    activity.getString(ResourceIds.StringRes.feature_mc));
            FeatureChecker bo_checker = new FeatureChecker(
                    activity,
                    activity.getString(ResourceIds.StringRes.feature_bo));

            String mcInfo = null;
            if (mc_checker.isAvailable() && mc_checker.isEnabled()) {
                mcInfo = getMemoryCleanSummary(activity);
            }

            String boInfo = null;
            if (bo_checker.isAvailable() && bo_checker.isEnabled()) {
                boInfo = getBatteryExtendSummary(activity);
            }

            StringBuffer summary = new StringBuffer();
            if (mcInfo != null){
                summary.append("<br/>");
                summary.append(mcInfo);
            }
            if (boInfo != null){
                summary.append("<br/>");
                summary.append(boInfo);
            }

            // If the status text is empty, the whole summary is cleared, even when memory or
            // battery lines were built.
            reportInfo = StatusManager2.getInstance(getActivity()).getStatus();
            if (!android.text.TextUtils.isEmpty(reportInfo.text)){
                setSummary(Html.fromHtml(summary.insert(0, reportInfo.text).toString()));
            } else {
                setSummary(null);
            }
        }
    }

    /**
     * One shared Runnable, posted by refreshReportOnUi and by update, so every refresh path runs
     * the same code.
     */
    protected final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            refreshReport();
        }
    };

    @Override
    public void onResume() {
        super.onResume();

        handler.post(new Runnable() {
            @Override
            public void run() {
                refreshReportOnUi();
            }
        });
        Log2.debug(logTag, "Activity Report onResume");
    }

    @Override
    public void onStop() {
        super.onStop();
        // Undoes onStart in the same pairs; the mc.cfg listener is removed without rechecking the
        // feature.
        StatusManager2.getInstance(getActivity()).stop();
        StatusManager2.getInstance(getActivity()).deleteObserver(this);
        StorageManagerDelegate sdelegate = new StorageManagerDelegate(getActivity());
        EditableStorage estorage = (EditableStorage) sdelegate.getStorage("mc.cfg");
        estorage.removeListener(this);
        if (batteryModeManager != null) {
            batteryModeManager.removeListener(this);
        }
        if (batteryExtendManager != null) {
            batteryExtendManager.removeListener(this);
        }
    }

    @Override
    public void onStorageChanged(EditableStorage storage, String key) {
        // Only the last_mem_clean key triggers a refresh; other keys in mc.cfg are ignored.
        if (key.equals("last_mem_clean")) {
            refreshReportOnUi();
        }
    }

    @Override
    public void onManualExtend() {
        Log2.debug(logTag, "Battery optimize: onManualExtend");
        Activity activity = getActivity();
        if (activity != null) {
            refreshReportOnUi();
        }
    }

    @Override
    public void onModeApply(int count, BatteryMode oldMode, BatteryMode newMode) {
        Log2.debug(logTag, "Battery optimize: onModeApply");
        Activity activity = getActivity();
        if (activity != null) {
            // Stores the current time under the same key getBatteryExtendSummary reads, so the
            // refreshed line reports this mode change as the latest extension.
            BaConfig.setLong(
                    activity.getApplicationContext(),
                    "last extend auto",
                    System.currentTimeMillis()
            );
            refreshReportOnUi();
        }
    }

    protected void refreshReportOnUi() {
        Activity activity = getActivity();
        // Skips the refresh when detached or not added, so a notification arriving then is dropped
        // rather than queued.
        if (null != activity) {
            if (isAdded()) {
                activity.runOnUiThread(refreshRunnable);
            }
        }
    }

    @Override
    public boolean onPrimaryAction() {
        Activity activity = getActivity();
        if (null != activity) {
            Intent intent = new Intent(sysOptimizeAction);
            // SINGLE_TOP reuses the target activity if it is already on top instead of stacking
            // another. true is returned even when detached and nothing starts.
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            activity.startActivity(intent);
        }
        return true;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        featureName = context.getString(ResourceIds.StringRes.feature_so);
    }

    @Override
    public void update(Observable observable, Object data) {
        // Data other than a StatusSnapshot is ignored; the refresh is posted through UiThread.
        if (data instanceof StatusManager2.StatusSnapshot){
            reportInfo = (StatusManager2.StatusSnapshot) data;
            UiThread.post(refreshRunnable);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        StatusManager2.getInstance(getActivity()).start();
        StatusManager2.getInstance(getActivity()).addObserver(this);
        // An initial snapshot is read right after observing starts.
        reportInfo = StatusManager2.getInstance(getActivity()).getStatus();

        Activity activity = getActivity();
        if (activity != null){
            FeatureChecker mc_checker = new FeatureChecker(
                    activity,
                    activity.getString(ResourceIds.StringRes.feature_mc));
            // The storage listener is added only when the memory-clean feature is available and
            // enabled, which mirrors the check refreshReport makes for its line.
            if (mc_checker.isAvailable() && mc_checker.isEnabled()) {
                StorageManagerDelegate sdelegate = new StorageManagerDelegate(activity);
                EditableStorage estorage = (EditableStorage) sdelegate
                        .getStorage("mc.cfg");
                estorage.addListener(this);
            }
            FeatureChecker bo_checker = new FeatureChecker(
                    activity,
                    activity.getString(ResourceIds.StringRes.feature_bo));
            if (bo_checker.isAvailable() && bo_checker.isEnabled()) {
                batteryModeManager = OptimizationManager.getInstance(activity.getApplicationContext()).getModeManager();
                // Either manager may come back null and is then skipped.
                if (batteryModeManager != null) {
                    batteryModeManager.addListener(this);
                }
                batteryExtendManager = BatteryExtendManager.getInstance(activity.getApplicationContext());
                if (batteryExtendManager != null) {
                    batteryExtendManager.addListener(this);
                }
            }
        }
    }


}
