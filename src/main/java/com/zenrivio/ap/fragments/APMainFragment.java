/*
 * Shows the privacy module's main pane, which has a reminder line about the last scan and its
 * threats and a real-time scan status line, both hidden while protection is disabled. onResume
 * fills both lines from AppPrivacyManager and registers this fragment as a PrivacyListener, and
 * onPause unregisters it. Change callbacks are posted to the UI thread and redraw only the line
 * whose flag bits are set. onCreateDialog builds dialogs on demand from three ids, and on a fresh
 * start with real-time scan off the first-run preference dialog can lead to a reminder dialog
 * whose second button turns real-time scan off. Tapping the reminder opens a guide screen, and
 * tapping the status line while scanning is off opens the preference dialog.
 */
package com.zenrivio.ap.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.ap.managers.AppPrivacyManager;
import com.zenrivio.app.AppDialog;
import com.zenrivio.app.GuideIntentFactory;
import com.zenrivio.fragment.toolkit.SubPaneFragment;
import com.zenrivio.resources.ResourceIds;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManager2;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.builder.ReportBuilder;
import com.ixsarix.utils.CommonPhoneUtils;

import java.util.List;

public class APMainFragment extends SubPaneFragment implements View.OnClickListener, AppPrivacyManager.PrivacyListener {
    // Dialog ids handled by onCreateDialog
    private static final int AUTO_SCAN_DIALOG_TURN_ON = 1;
    private static final int AUTO_SCAN_DIALOG_FIRST = 2;
    private static final int REMINDER_DIALOG = 3;

    /**
     * Reminder views, found in onCreateView and cleared in onDestroyView; updateReminder returns
     * early while either is null.
     */
    private View reminderPane;
    private TextView reminderText;
    /**
     * Status line views, found in onCreateView and not cleared afterwards.
     */
    private View autoscanStatusPane;
    private TextView autoscanStatusText;

    /**
     * Public no-argument constructor so the framework can recreate the fragment after a
     * configuration change or process restart.
     */
    public APMainFragment(){}

    /**
     * Picks text, color and drawables with this precedence: state 0 first, then any threats, then
     * state 2. Any other state with zero threats leaves text null and hides the pane, e.g. state 1
     * with threatCount 0.
     */
    private void updateReminder(Context context, int threatCount){
        if (reminderPane == null){
            return;
        }

        if (reminderText == null){
            return;
        }

        if (!isProtectionEnabled(context)){
            reminderPane.setVisibility(View.GONE);
            return;
        }

        AppPrivacyManager privacyManager  = AppPrivacyManager.getInstance(context);
        final int state = privacyManager.getProtectionState();
        boolean clickable = false;
        int color = ResourceIds.ColorRes.text_reminder;
        String text = null;
        int icon = 0;
        int iconRight = 0;
        if (state == 0) {
            // no scan has run yet
            color = ResourceIds.ColorRes.text_gray;
            text = getString(ResourceIds.StringRes.ap_module_message_never);
        } else if (threatCount > 0){
            icon = ResourceIds.DrawableRes.ic_reminder;
            iconRight = ResourceIds.DrawableRes.ic_right_arrow;
            text = getResources().getQuantityString(ResourceIds.PluralsRes.ap_module_message_post,
                    threatCount, threatCount);
            clickable = true;
        } else if (state == 2){
            // last scan completed without findings
            color = ResourceIds.ColorRes.text_safe;
            text = getString(ResourceIds.StringRes.ap_module_message_none);
            icon = ResourceIds.DrawableRes.ic_safe;
        }

        if (text != null){
            reminderText.setText(text + "  ");
            reminderText.setTextColor(getResources().getColor(color));
            CommonPhoneUtils.setTextViewDrawables(reminderText, icon, 0, iconRight, 0);
            reminderPane.setVisibility(View.VISIBLE);

            // The listener is always attached, but clickable and focusable follow the threat case,
            // so only that version reacts to taps and key focus.
            reminderPane.setOnClickListener(this);
            reminderPane.setClickable(clickable);
            reminderPane.setFocusable(clickable);
            reminderPane.setFocusableInTouchMode(clickable);
        } else {
            reminderPane.setVisibility(View.GONE);
        }
    }

    private boolean isProtectionEnabled(Context context) {
        return AppPrivacyManager.isEnabled(context);
    }

    /**
     * Shows the scan label followed by the state_on or state_off word in its own color. The pane
     * is tappable only while real-time scan is off, and a tap opens the turn-on dialog.
     */
    private void updateAutoscanStatus(Context context){
        if (!isProtectionEnabled(context)){
            autoscanStatusPane.setVisibility(View.GONE);
            return;
        }

        autoscanStatusPane.setVisibility(View.VISIBLE);
        AppPrivacyManager privacyManager = AppPrivacyManager.getInstance(context);
        final boolean autoscanEnabled = privacyManager.isRealtimeScanEnabled();

        int strState = ResourceIds.StringRes.state_on;
        int colorState = ResourceIds.ColorRes.text_safe;
        int iconLeft = ResourceIds.DrawableRes.ic_safe;
        int iconRight = 0;
        if (!autoscanEnabled){
            strState = ResourceIds.StringRes.state_off;
            colorState = ResourceIds.ColorRes.text_reminder;
            iconLeft = ResourceIds.DrawableRes.ic_reminder;
            iconRight = ResourceIds.DrawableRes.ic_right_arrow;
        }

        // getColor returns ARGB; masking with 0x00FFFFFF drops the alpha byte so %06X prints
        // exactly six hex digits, e.g. 0xFF2E7D32 becomes 2E7D32.
        int color = getResources().getColor(colorState);
        String strScanSatatus = String.format("<font>%s</font>" +
                "<font color=\"#%06X\"> %s  </font>",
                getString(ResourceIds.StringRes.ap_module_autoscan_status),
                (color)&0x00FFFFFF,
                getString(strState));
        // Html.fromHtml turns the font tags into spans, so only the state word takes the color.
        autoscanStatusText.setText(Html.fromHtml(strScanSatatus));

        CommonPhoneUtils.setTextViewDrawables(autoscanStatusText, iconLeft, 0, iconRight, 0);
        autoscanStatusPane.setOnClickListener(this);
        autoscanStatusPane.setClickable(!autoscanEnabled);
        autoscanStatusPane.setFocusable(!autoscanEnabled);
        autoscanStatusPane.setFocusableInTouchMode(!autoscanEnabled);
    }

    /**
     * Reminder shown after the first-run dialog. It is not cancelable, so the user must pick one
     * of its two buttons. Returns null when detached.
     */
    private Dialog createReminderDialog(){
        final Activity activity = getActivity();
        if (activity == null){
            return null;
        }
        int btnBack = ResourceIds.StringRes.auto_security_reminder_dialog_btn_later;
        int btnNo = ResourceIds.StringRes.auto_security_reminder_dialog_btn_no;
        int msg = ResourceIds.StringRes.ap_auto_security_reminder_dialog_msg;

        AppDialog.DialogBuilder builder = new AppDialog.DialogBuilder(activity);
        builder.setIcon(0);
        // The message resource is used as the title; no separate body is set.
        builder.setTitle(msg);
        builder.setCancelable(false);
        builder.setPositiveButton(btnBack, 0, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                APMainFragment.this.removeDialog(REMINDER_DIALOG);
            }
        });

        // The second button switches real-time scan off through the manager before the dialog is
        // removed.
        builder.setNegativeButton(btnNo, 1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AppPrivacyManager privacyManager = AppPrivacyManager.getInstance(activity);
                privacyManager.disableRealtimeScan();
                APMainFragment.this.removeDialog(REMINDER_DIALOG);
            }
        });

        Dialog dlg = builder.create();

        return dlg;
    }

    /**
     * Sends a screen-view report only when the reporter reports itself available. getActivity() is
     * dereferenced, so the caller must be attached.
     */
    private void reportScreenView(Context context) {
        ReportManager2 reporter = new ReportManagerDelegate(getActivity().getApplicationContext());
        if (reporter.isAvailable2()) {
            Report report = ReportBuilder.create("screen");
            report.putField("screen", "Privacy - Main Screen");
            report.putField("feature", "Privacy");
            report.putField("userInitiated", "true");
            reporter.report2(report);
            Log2.debug("REPORT", "reportScreenApMain");
        }
    }

    /**
     * Builds the auto-scan preference dialog from a shared layout, and type picks the button
     * behavior. TURN_ON is cancelable and simply closes. FIRST is not cancelable, and on Done it
     * shows the reminder if real-time scan is still off. Any other type returns null.
     */
    private Dialog createPreferenceDialog(final int type){
        final Activity activity = getActivity();
        if (activity == null){
            return null;
        }
        AppDialog.DialogBuilder builder = new AppDialog.DialogBuilder(activity);
        LayoutInflater inflater = LayoutInflater.from(activity);
        View view = inflater.inflate(ResourceIds.LayoutRes.ap_popup_auto_preference, null);
        builder.setTitle(ResourceIds.StringRes.ap_popup_settings_title);
        builder.setView(view);

        Dialog dialog = null;
        if (type == AUTO_SCAN_DIALOG_TURN_ON){
            builder.setCancelable(true);
            builder.setPositiveButton(ResourceIds.StringRes.btn_done, 1, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            dialog = builder.create();
            // Runs on every dismissal, including back or an outside touch since this variant is
            // cancelable, so the id is released each time.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    APMainFragment.this.removeDialog(AUTO_SCAN_DIALOG_TURN_ON);
                }
            });
        } else if (type == AUTO_SCAN_DIALOG_FIRST){
            builder.setCancelable(false);
            builder.setPositiveButton(ResourceIds.StringRes.btn_done, 1, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The reminder follows only if real-time scan is still off once the user
                    // leaves this dialog.
                    dialog.dismiss();
                    AppPrivacyManager privacyManager =  AppPrivacyManager.getInstance(activity);
                    if (!privacyManager.isRealtimeScanEnabled()) {
                        APMainFragment.this.showDialog(REMINDER_DIALOG);
                    }
                }
            });
            dialog = builder.create();
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    APMainFragment.this.removeDialog(AUTO_SCAN_DIALOG_FIRST);
                }
            });
        }

        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Both lines are redrawn from current manager state before registering, so changes made
        // while paused show up. This is paired with removeListener in onPause.
        Context context = getActivity().getApplicationContext();
        AppPrivacyManager privacyManager = AppPrivacyManager.getInstance(context);
        final int threatCount = privacyManager.getThreatCount();
        updateReminder(context, threatCount);
        updateAutoscanStatus(context);
        privacyManager.addListener(this);
    }

    //Fragment Overriden Methods.
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class inflates layoutResId from onInitializeAttributes. Both panes and their text
        // views must exist in that layout, since they are used without null checks.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        reminderPane = view.findViewById(ResourceIds.IdRes.reminder_pane);
        reminderText = (TextView)reminderPane.findViewById(ResourceIds.IdRes.reminder);
        autoscanStatusPane = view.findViewById(ResourceIds.IdRes.autoscan_status_pane);
        autoscanStatusText = (TextView)autoscanStatusPane.findViewById(ResourceIds.IdRes.autoscan_status);
        // The context stays null when detached, which skips the screen report.
        Context context = null;
        if(getActivity() != null){
                context = getActivity().getApplicationContext();
        }
        if(context != null) {
            reportScreenView(context);
        }

        return view;

    }

    /**
     * No per-item handling is needed here; this screen reacts only to onPrivacyStateChanged.
     */
    @Override
    public void onItemsChanged(List<String> list) {

    }



    @Override
    public void onItemsRemoved(List<String> list) {

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The first-run dialog appears only when all of these hold: real-time scan is off, the
        // manager asks for a reminder, this is a fresh creation rather than a restore (so rotation
        // does not show it again), and protection is enabled.
        super.onActivityCreated(savedInstanceState);
        AppPrivacyManager privacyManager = AppPrivacyManager.getInstance(getActivity());
        boolean needShowReminder = !privacyManager.isRealtimeScanEnabled();
        needShowReminder = needShowReminder && privacyManager.shouldShowReminder() ;
        needShowReminder = needShowReminder && savedInstanceState == null;
        if (needShowReminder
            && isProtectionEnabled(getActivity())){
                showDialog(AUTO_SCAN_DIALOG_FIRST);
        }
    }

    //PrivacyListener Overriden Methods
    @Override
    public void onPrivacyStateChanged(final int flags) {
        // Callbacks may arrive off the UI thread, so view updates are posted with runOnUiThread.
        Activity activity = getActivity();
        if (activity == null){
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Checked again because the fragment may detach between posting and running.
                Activity activity = getActivity();
                if (activity == null){
                    return;
                }
                // Bit value 1 refreshes the status line, and bit values 2 or 4 (mask 6) refresh
                // the reminder; e.g. flags 5 does both and flags 8 does neither.
                if ((flags & 1)!= 0){
                    updateAutoscanStatus(activity);
                }

                if ((flags & 6)!= 0){
                    AppPrivacyManager privacyManager = AppPrivacyManager.getInstance(activity);
                    final int threatCount = privacyManager.getThreatCount();
                    updateReminder(activity, threatCount);
                }
            }
        });

    }

    //SubPaneFragment Overriden Methods
    @Override
    protected Dialog onCreateDialog(int type) {
        // Both preference variants share one builder; unknown ids return null.
        Dialog dialog = null;
        switch (type){
            case AUTO_SCAN_DIALOG_TURN_ON:
            case AUTO_SCAN_DIALOG_FIRST:
                dialog = createPreferenceDialog(type);
                break;
            case REMINDER_DIALOG:
                dialog = createReminderDialog();
                break;
            default:
                break;
        }
        return dialog;
    }

    @Override
    public void onPause() {
        super.onPause();

        Context context = getActivity().getApplicationContext();
        AppPrivacyManager privacyManager = AppPrivacyManager.getInstance(context);
        // Balances addListener in onResume so a paused fragment gets no callbacks.
        privacyManager.removeListener(this);
    }

    @Override
    public void onDestroyView(){
        // Only the reminder views are cleared, and updateReminder null-checks exactly these two.
        super.onDestroyView();
        reminderPane = null;
        reminderText = null;
    }

    @Override
    public void onClick(View v) {
        int vid = v.getId();
        final Activity activity = getActivity();
        // Both branches need the activity, so a detached fragment ignores the click.
        if (activity == null){
            return;
        }
        if (vid == ResourceIds.IdRes.reminder_pane) {
            // Opens the guide screen for the reported threats through GuideIntentFactory.
            activity.startActivity(GuideIntentFactory.createIntent(activity, "mcafee.intent.action.aa.untrustedapp"));
        } else if (vid == ResourceIds.IdRes.autoscan_status_pane){
            showDialog(AUTO_SCAN_DIALOG_TURN_ON);
        }
    }

    @Override
    protected void onInitializeAttributes(Context context) {
        // Sets the title and the layout that the base onCreateView inflates.
        super.onInitializeAttributes(context);
        title = context.getString(ResourceIds.StringRes.feature_privacy_mainpage);
        layoutResId = ResourceIds.LayoutRes.ap_main;
    }
}
