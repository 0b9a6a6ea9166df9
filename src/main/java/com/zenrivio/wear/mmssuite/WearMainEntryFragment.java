/*
 * Shows a status entry for the watch whose summary reads the device name, a colon, then connected
 * in the safe color or disconnected in the reminder color. Its risk level is Safe when connected
 * and Reminding otherwise. updateStatus() recomputes both on start, on every connectivity
 * broadcast, on hidden-state changes and on each updateFeature() call. The primary action files an
 * analytics event tagged with a color for the current risk level before deferring to the base
 * class.
 */
package com.zenrivio.wear.mmssuite;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.util.Log;

import com.zenrivio.android.diagnostics.Tracer;
import com.zenrivio.fragment.toolkit.StatusFeatureFragment;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManager2;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.resources.ResourceIds;
import com.zenrivio.riskrating.RiskLevel;
import com.zenrivio.wsstorage.StateManager;

/**
 * Entry fragment showing the connection status of the paired watch.
 */
public class WearMainEntryFragment extends StatusFeatureFragment {

    private static final String logTag = WearMainEntryFragment.class.getSimpleName();

    @Override
    protected void onInitializeAttributes(Context context) {
        super.onInitializeAttributes(context);

        // Names WearMMSMainFragment as the entry's fragment class and sets the target tag to
        // "iot".
        this.featureName = context.getString(ResourceIds.StringRes.feature_wear_mainpage);
        this.iconId = ResourceIds.DrawableRes.ic_wear_watermark;
        title = context.getString(ResourceIds.StringRes.wear_main_title);
        this.fragmentClassName = WearMMSMainFragment.class.getName();
        this.targetTag = "iot";
    }

    @Override
    protected void onHiddenStateChanged(boolean hidden) {
        super.onHiddenStateChanged(hidden);
        updateStatus();
    }

    @Override
    public void updateFeature(boolean enabled) {
        // Runs the base update first, then recomputes the summary and risk level from the live
        // connection state rather than from the passed flag.
        super.updateFeature(enabled);
        updateStatus();
    }

    @Override
    public boolean onPrimaryAction() {
        // Reports before delegating, so the event carries the risk level left by the last
        // updateStatus().
        reportMenuEvent();
        return super.onPrimaryAction();
    }

    @Override
    public void onStart() {
        super.onStart();
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(connectivityReceiver, new IntentFilter("com.zenrivio.wear.Connectivity_Changed"));
        // Recomputes straight away so the entry is current without waiting for a connectivity
        // broadcast.
        updateStatus();
    }

    @Override
    public void onStop() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(connectivityReceiver);
        super.onStop();
    }

    private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent connectivity) {
            if (Tracer.isLoggable(logTag, Log.DEBUG)) {
                Tracer.d(logTag, "Intent recieved ["+connectivity.getAction().toString()+"]");
            }
            updateStatus();
        }
    };

    /**
     * Starts from disconnected and Reminding, and only a live watch connection switches it to
     * Safe. Nothing changes without an activity or when isAdded() is false.
     */
    private void updateStatus() {
        Activity activity = getActivity();
        if(activity != null && isAdded()) {
            RiskLevel safeState = RiskLevel.Reminding;
            int color = ResourceIds.ColorRes.text_reminder;
            int status = ResourceIds.StringRes.state_disconnected;
            if(StateManager.getInstance(activity).isWatchConnection()) {
                safeState = RiskLevel.Safe;
                color = ResourceIds.ColorRes.text_safe;
                status = ResourceIds.StringRes.state_connected;
            }

            // For example, a connected device named Watch gives "Watch: " followed by the
            // connected text in the safe color, printed as six hex digits with the alpha byte
            // masked off.
            String s = String.format("<font>%s: </font>" +  "<font color=\"#%06X\">%s</font>",
                    StateManager.getInstance(getActivity()).getIotName(),
                    activity.getResources().getColor(color) & 0xFFFFFF
                    ,activity.getString(status));

            // While hidden the summary is cleared, but the risk level is still set, so it keeps
            // following the connection.
            if(isHidden()) {
                setSummary((CharSequence) null);
            } else {
                setSummary(Html.fromHtml(s));
            }
            setRiskLevel(safeState);
        }
    }

    private void reportMenuEvent() {
        Activity activity = getActivity();
        if (activity != null) {
            // Builds the report manager from the application context; when there is no activity,
            // the event is skipped.
            ReportManager2 rm = new ReportManagerDelegate(activity.getApplicationContext());
            if (rm.isAvailable2()) {
                Report report = ReportBuilder.create("event");
                report.putField("event", "application_menu_wearable");
                report.putField("feature", "General");
                report.putField("screen", "Application - Main Screen");
                report.putField("category", "Application");
                report.putField("action", "Menu - Wearables");
                report.putField("interactive", "true");
                report.putField("userInitiated", "true");
                // Maps the current risk level to a color for the "&cd11" field: Safe is Green,
                // Risk is Red and Reminding is Orange. Any other level, including null, leaves the
                // field out.
                RiskLevel state = getRiskLevel();
                if (state == RiskLevel.Safe) {
                    report.putField("&cd11", "Green");
                } else if (state == RiskLevel.Risk) {
                    report.putField("&cd11", "Red");
                } else if (state == RiskLevel.Reminding) {
                    report.putField("&cd11", "Orange");
                }

                rm.report2(report);
            }
        }
    }
}
