/*
 * Presents the wearable sub-pane: a title, a description and a vibrate control. Tapping the
 * control sends a data item with action 12 to the watch and, when reporting is available, files a
 * "wearable_vibrate" event. The control is shown only while StateManager reports a watch
 * connection; a connectivity receiver registered in onStart() and removed in onStop() keeps it in
 * step. When the pane becomes visible after being hidden, a full-screen new-feature dialog appears
 * unless StateManager already records it as shown. A screen-view report is sent once the view
 * exists.
 */
package com.zenrivio.wear.mmssuite;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.wearable.PutDataMapRequest;
import com.zenrivio.android.diagnostics.Tracer;
import com.zenrivio.fragment.toolkit.SubPaneFragment;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManager2;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.resources.ResourceIds;
import com.zenrivio.wsstorage.StateManager;
import com.lorberia.utils.WearableDataSender;

/**
 * Mobile Wear Main Menu Fragment.
 */
public class WearMMSMainFragment extends SubPaneFragment {

    private static final String logTag = WearMMSMainFragment.class.getSimpleName();
    /**
     * Set in onViewCreated(). updateVibrateVisibility() dereferences it, so that method must run
     * only after the view has been created.
     */
    private View vibrateFrame = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Tracer.d(logTag, "onCreate");
    }

    @Override
    public void onActivityCreated(Bundle state) {
        super.onActivityCreated(state);
    }

    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);

        final TextView pageTitle = (TextView) rootView.findViewById(ResourceIds.IdRes.pageTitle);
        pageTitle.setText(ResourceIds.StringRes.wear_main_title);

        final TextView summary = (TextView) rootView.findViewById(ResourceIds.IdRes.pageSummary);
        summary.setText(ResourceIds.StringRes.feature_desc_string);

        vibrateFrame = rootView.findViewById(ResourceIds.IdRes.frame_vibrate);
        // Each tap sends the item through the shared WearableDataSender. Then, only if the report
        // manager says it is available, it reports the event with fields marking it interactive,
        // desired and user-initiated.
        vibrateFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                WearableDataSender sender = WearableDataSender.getInstance();
                PutDataMapRequest map = PutDataMapRequest.create("/notification/");
                map.getDataMap().putInt("action", 12);
                sender.sendDataWhenConnected(getActivity(), map);
                ReportManager2 rm = new ReportManagerDelegate(getActivity());
                if (rm.isAvailable2()) {
                    Report report = ReportBuilder.create("event");

                    report.putField("event", "wearable_vibrate");
                    report.putField("category", "Watch");
                    report.putField("action", "Vibrate Watch");
                    report.putField("feature", "Wearable");
                    report.putField("interactive", "true");
                    report.putField("desired", "true");
                    report.putField("userInitiated", "true");

                    rm.report2(report);
                }
            }
        });
        // Visibility is set here at view creation, again in onResume(), and on every connectivity
        // broadcast.
        updateVibrateVisibility();

        // Sends the screen report with the application context; when no activity is attached, no
        // report is sent.
        Context context = getActivity() == null ? null : getActivity().getApplicationContext();
        if (context != null) {
            reportScreenView( context );
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // The new-feature dialog keeps appearing, when the pane is shown, until
        // showNewFeatureDialog() records it as seen in StateManager.
        if (!hidden && !StateManager.getInstance(getActivity()).isIotWearableInfo()) {
            showNewFeatureDialog();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        updateVibrateVisibility();
    }

    @Override
    public void onStop() {
        // Pairs with the registration in onStart().
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(connectivityReceiver);
        super.onStop();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onInitializeAttributes(Context context) {
        super.onInitializeAttributes(context);

        Tracer.d(logTag, "onInitializeAttributes");
        // The main-page feature key and the title both use the same wear main-page string. The
        // layout is wear_mms_main, which must hold the pageTitle, pageSummary and frame_vibrate
        // views looked up in onViewCreated().
        this.mainPageFeature = context.getString(ResourceIds.StringRes.feature_wear_mainpage);
        this.title =  context.getString(ResourceIds.StringRes.feature_wear_mainpage);
        this.layoutResId = ResourceIds.LayoutRes.wear_mms_main;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Listens for the same connectivity action as the entry fragments; each broadcast only
        // recomputes the vibrate control's visibility.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(connectivityReceiver, new IntentFilter("com.zenrivio.wear.Connectivity_Changed"));
    }

    private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent connectivity) {
            if (Tracer.isLoggable(logTag, Log.DEBUG)) {
                Tracer.d(logTag, "Intent recieved ["+connectivity.getAction().toString()+"]");
            }
            updateVibrateVisibility();
        }
    };

    private void showNewFeatureDialog() {
        // Translucent, title-less dialog over a mostly opaque black background: 0xE5000000 is
        // alpha 0xE5, that is 229 of 255, over black.
        final Dialog dialog = new Dialog(getActivity(),
                android.R.style.Theme_Translucent_NoTitleBar);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(ResourceIds.LayoutRes.wear_new_feature);

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(
                0xE5000000));

        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();

        wlp.gravity = Gravity.CENTER;
        // Clears the blur-behind flag so only the dark background sits behind the content, then
        // stretches the window to match the parent in both directions.
        wlp.flags &= ~WindowManager.LayoutParams.FLAG_BLUR_BEHIND;
        window.setAttributes(wlp);
        dialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);

        // The layout's Dismiss_Button closes the dialog; nothing else inside the dialog is wired
        // here.
        LinearLayout dismiss_button = (LinearLayout) dialog
                .findViewById(ResourceIds.IdRes.Dismiss_Button);
        dismiss_button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                dialog.dismiss();

            }
        });

        dialog.show();

        // Records the dialog as seen right after show(), not on dismissal, so leaving without
        // tapping dismiss still counts as seen.
        StateManager.getInstance(getActivity()).setIotWearableInfo();
    }

    /**
     * Uses VISIBLE while connected and GONE otherwise, so the control takes no space when the
     * watch is disconnected.
     */
    private void updateVibrateVisibility() {
        StateManager sm = StateManager.getInstance(getActivity());
        if (sm.isWatchConnection()) {
            vibrateFrame.setVisibility(View.VISIBLE);
        } else {
            vibrateFrame.setVisibility(View.GONE);
        }
    }

    /**
     * Reports the screen name "Wearable - Main Screen" under the "Wearable" feature, passing null,
     * true and null for the remaining arguments.
     */
    private void reportScreenView( Context context ) {
        ReportBuilder.reportScreen( context, "Wearable - Main Screen", "Wearable", null, true, null );
    }
}
