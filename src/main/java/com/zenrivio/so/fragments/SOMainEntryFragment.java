/*
 * Shows the top-level performance tile on the main screen, with a risk level and status summary
 * taken from StatusManager2. onAttach fills the inherited tile fields, onCreate starts
 * StatusManager2 and observes it, and onDestroy stops and unobserves it. Snapshots, resumes and
 * visibility changes all lead to refreshSummary, which acts only while the feature is enabled. A
 * click also sends a menu event carrying the risk level as a color, and the primary action routes
 * the user by feature and registration state.
 */
package com.zenrivio.so.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.View;

import com.zenrivio.android.collect.UiThread;
import com.zenrivio.fragment.toolkit.StatusFeatureFragment;
import com.zenrivio.config.PreferenceUtils;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManager2;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.resources.ResourceIds;
import com.zenrivio.riskrating.RiskLevel;
import com.ixsarix.utils.QuaveVexIntents;

import java.util.Observable;
import java.util.Observer;

public class SOMainEntryFragment extends StatusFeatureFragment implements Observer {

    /**
     * Latest snapshot. update stores one, but refreshSummary replaces it with a fresh getStatus
     * before use.
     */
    private StatusManager2.StatusSnapshot reportInfo;

    @Override
    public void onResume() {
        super.onResume();
        refreshSummary();
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the stop and deleteObserver calls in onDestroy, so the observer stays
        // attached from creation to destruction, not only while resumed.
        StatusManager2.getInstance(getActivity()).start();
        StatusManager2.getInstance(getActivity()).addObserver(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        StatusManager2.getInstance(getActivity()).stop();
        StatusManager2.getInstance(getActivity()).deleteObserver(this);
    }

    @Override
    public boolean onPrimaryAction() {
        // When the feature is disabled, registered users go straight to action. Everyone
        // else is sent to phone activation, with an extra naming the sysoptimize action to follow
        // it.
        if (isFeatureEnabled()) {
            super.onPrimaryAction();
        } else {
            if (PreferenceUtils.getBoolean(getActivity(), "user_registered")){
                startAction(action);
            } else {
                Bundle bundle = new Bundle();
                bundle.putString("action_after_activation", "mcafee.intent.action.main.sysoptimize");
                // extras is assigned before startAction is called.
                extras = bundle;
                startAction(QuaveVexIntents.ACTIVATE_PHONE.toString());
            }

        }
        // Returns true on every path, so the tap is always consumed.
        return true;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        iconId = ResourceIds.DrawableRes.ic_so_watermark;
        title = context.getText(ResourceIds.StringRes.so_title);
        summary = context.getText(ResourceIds.StringRes.so_main_entry_summary);
        featureName = context.getString(ResourceIds.StringRes.feature_so);
        fragmentClassName = "com.zenrivio.so.fragments.SOMainFragment";
        targetTag = "sysoptimize";
    }

    @Override
    public void update(Observable observable, Object data) {
        if (data instanceof StatusManager2.StatusSnapshot){
            reportInfo = (StatusManager2.StatusSnapshot) data;
            // Other data types are ignored; the refresh is posted through UiThread.
            UiThread.post(refreshRunnable);
        }
    }

    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            refreshSummary();
        }
    };

    /**
     * Does nothing when detached or when the feature is disabled, leaving the summary as it was.
     * An empty status text clears the summary but keeps the last risk level.
     */
    private void refreshSummary() {
        if (getActivity() != null) {
            if (isFeatureEnabled()) {
                reportInfo = StatusManager2.getInstance(getActivity()).getStatus();
                if (!android.text.TextUtils.isEmpty(reportInfo.text)) {
                    setRiskLevel(reportInfo.level);
                    setSummary(Html.fromHtml(reportInfo.text));
                } else {
                    setSummary(null);
                }
            }
        }
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
        super.onVisibilityChanged(visible);
        // Visibility changes also refresh, so the tile shows the current status once it becomes
        // visible again.
        refreshSummary();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // The event is reported after the base click handling.
        reportPerformanceMenuEvent();
    }

    private void reportPerformanceMenuEvent() {
        Activity activity = getActivity();
        Context context = null;
        if(activity != null){
            context = activity.getApplicationContext();
        }

        if(context != null){
            ReportManager2 performanceRM = new ReportManagerDelegate(context);
            if(performanceRM.isAvailable2()) {
                Report rptEvent = ReportBuilder.create("event");
                rptEvent.putField("event", "application_menu_performance");
                rptEvent.putField("category", "Application");
                rptEvent.putField("action", "Menu - Performance");
                rptEvent.putField("feature", "General");
                rptEvent.putField("screen", "Application - Main Screen");
                rptEvent.putField("interactive", "true");
                rptEvent.putField("userInitiated", "true");

                // risk level as a color
                RiskLevel rl = getRiskLevel();
                // Only these three levels map to a color; any other value, including null, leaves
                // &cd11 out of the report.
                if (rl == RiskLevel.Safe) {
                    rptEvent.putField("&cd11", "Green");
                }else if (rl == RiskLevel.Risk) {
                    rptEvent.putField("&cd11", "Red");
                }else if (rl == RiskLevel.Reminding) {
                    rptEvent.putField("&cd11", "Orange");
                }

                performanceRM.report2(rptEvent);
            }
        }
    }
}
