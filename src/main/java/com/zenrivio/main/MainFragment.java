/*
 * Shows the virus scan main pane and, when no threats are recorded, pops up a prompt about the
 * protection level. onCreateView decides whether to raise dialog 1, which onCreateDialog builds as
 * the preference dialog. That dialog's Done button may raise dialog 2, the auto security reminder.
 * The dialog field holds whichever dialog is open, and whether it is set is saved across
 * recreation so the popup is not raised twice. While resumed, the fragment listens to Settings2
 * and dismisses the open dialog once settings become read-only.
 */
package com.zenrivio.main;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.app.GuideIntentFactory;
import com.zenrivio.app.PopupDialog;
import com.zenrivio.fragment.toolkit.SubPaneFragment;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.resources.ResourceIds;
import com.zenrivio.vsm.config.Settings2;
import com.zenrivio.vsm.sdk.VirusScanManager;
import com.zenrivio.vsm.sdk.VsmThreatMgr;

/*
 * The virus scan main page show off status
 */
public class MainFragment extends SubPaneFragment implements Settings2.SettingsListener {

    /**
     * Dialog currently open, or null. Every button handler clears it, and onSaveInstanceState
     * saves only whether it is set.
     */
    protected Dialog dialog = null;
    /**
     * Protection level cached in onCreateView. A value of 0 suppresses the popup, and
     * createPreferenceDialog turns 0, 1 and 2 into the on, limited and off labels of its title.
     */
    protected int reminderLevel = 0;

    /**
     * Raises the preference popup only when all of these hold: the fragment was not restored with
     * a dialog open, the threat manager exists and reports zero or fewer threats, autoReminder is
     * true (default true), the level is not 0 and settings are not read-only. For example, level 1
     * with no threats, autoReminder unset and writable settings shows dialog 1.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context ctxWrapper = getActivity();

        boolean readonly = Settings2.getInstance(ctxWrapper).isReadOnly();
        boolean showAutoReminder = Settings2.getInstance(ctxWrapper).getBoolean("SETTINGS",
                "autoReminder", true);
        // Cached before showDialog because createPreferenceDialog labels its title from this
        // field.
        reminderLevel = getReminderLevel();
        boolean showingDialog = false;
        if (savedInstanceState != null) {
            showingDialog = savedInstanceState.getBoolean("mfe:showing_dialog");
        }
        if (!showingDialog) {
            VirusScanManager vsmMgr = VirusScanManager.getInstance(ctxWrapper);
            // A missing threat manager suppresses the popup instead of failing.
            VsmThreatMgr threatMgr = (VsmThreatMgr) vsmMgr.getManager("sdk:ThreatMgr");
            if (threatMgr != null && threatMgr.getCount() <= 0 && showAutoReminder
                    && reminderLevel != 0 && !readonly) {
                showDialog(1);
            }
        }
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        Context ctxWrapper = getActivity();
        // Settings may have turned read-only while paused, when no listener was registered, so the
        // open dialog is closed here too.
        if (Settings2.getInstance(ctxWrapper).isReadOnly() && dialog != null) {
            dialog.dismiss();
        }
        // Registered here and removed in onPause, so onSettingChanged fires only while the
        // fragment is resumed.
        Settings2.getInstance(ctxWrapper).registerListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        Settings2.getInstance(getActivity()).unregisterListener(this);
    }

    @Override
    protected void onInitializeAttributes(Context context) {
        super.onInitializeAttributes(context);
        this.title = context.getString(ResourceIds.StringRes.feature_vsm_mainpage);
        this.layoutResId = ResourceIds.LayoutRes.vsm_main;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreateView under the same key so the popup is not raised a second time
        // after recreation.
        outState.putBoolean("mfe:showing_dialog", dialog != null);
    }

    /**
     * Builds the auto security reminder used as dialog 2, or returns null without an activity.
     * Both buttons remove dialog 2 and clear the field. Only the negative button also turns
     * autoReminder off, so onCreateView stops raising the popup.
     */
    protected Dialog createReminderDialog() {
        final Activity parent = this.getActivity();
        if (parent == null) {
            return null;
        }
        PopupDialog.Builder builder = new PopupDialog.Builder(parent);
        builder.setTitle(0);
        builder.setMessage(ResourceIds.StringRes.vsm_auto_security_reminder_dialog_msg);

        builder.setPositiveButton(ResourceIds.StringRes.auto_security_reminder_dialog_btn_later,
                0, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        removeDialog(2);
                        MainFragment.this.dialog = null;
                    }
                });
        builder.setNegativeButton(ResourceIds.StringRes.auto_security_reminder_dialog_btn_no,
                1, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Stored as the string form of false under the same key that onCreateView
                        // reads with getBoolean.
                        Settings2.getInstance(parent).setString("SETTINGS",
                                "autoReminder", Boolean.FALSE.toString());
                        removeDialog(2);
                        MainFragment.this.dialog = null;
                    }
                });
        return builder.create();
    }

    /**
     * Falls back to 2 when detached, a level that still counts as non-zero in the popup checks.
     */
    protected int getReminderLevel() {
        Context ctx = getActivity();
        return ctx == null ? 2 : Settings2.getInstance(ctx)
                .getProtectionLevel();
    }

    /**
     * Builds dialog 1, or returns null without an activity. It has a title naming the cached
     * level, a message whose link text opens the settings guide, and a Done button that can chain
     * to the reminder dialog.
     */
    protected Dialog createPreferenceDialog() {
        final Activity parent = this.getActivity();
        if (parent == null) {
            return null;
        }
        PopupDialog.Builder builder = new PopupDialog.Builder(parent);

        LayoutInflater inflater = LayoutInflater.from(parent);
        View compoundView = inflater.inflate(ResourceIds.LayoutRes.vsm_popup_auto_preference, null);
        TextView details;
        String msgLink;
        int stringLevel = ResourceIds.StringRes.state_on;
        // Levels outside 0 to 2 keep the state_on label set above.
        switch (reminderLevel) {
            case 0:
                stringLevel = ResourceIds.StringRes.state_on;
                break;
            case 1:
                stringLevel = ResourceIds.StringRes.vsm_state_limited;
                break;
            case 2:
                stringLevel = ResourceIds.StringRes.state_off;
                break;
        }
        // The level label is lowercased in the default locale before it is placed into the title
        // format string.
        String title = this
                .getString(ResourceIds.StringRes.vsm_popup_settings_title,
                        new Object[] {
                            getString(stringLevel).toLowerCase(java.util.Locale.getDefault())
                });
        builder.setTitle(title);
        details = (TextView) compoundView.findViewById(ResourceIds.IdRes.details);
        msgLink = getString(ResourceIds.StringRes.vsm_popup_settings_msg_link);
        String msg = getString(ResourceIds.StringRes.vsm_popup_settings_msg, new Object[] {
            msgLink
        });
        // The SPANNABLE buffer type makes getText return a Spannable, which the cast below needs.
        // LinkMovementMethod is what delivers taps to the ClickableSpan.
        details.setText(msg, TextView.BufferType.SPANNABLE);
        details.setMovementMethod(LinkMovementMethod.getInstance());
        // The span covers the first occurrence of the link text in the formatted message. For
        // message "Change in Settings" with link "Settings", start is 10 and end is 18.
        int start = msg.indexOf(msgLink);
        int end = start + msgLink.length();
        ((Spannable) details.getText()).setSpan(new ClickableSpan() {

            @Override
            public void onClick(View widget) {
                // Closes the popup and clears the field before starting the settings guide
                // activity.
                removeDialog(1);
                dialog = null;
                Intent intent = GuideIntentFactory.create(parent,
                        "mcafee.intent.action.settings.vsm");
                MainFragment.this.startActivity(intent);
            }
        }, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        builder.setView(compoundView);

        builder.setPositiveButton(ResourceIds.StringRes.btn_done, 1,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        removeDialog(1);
                        MainFragment.this.dialog = null;
                        // The level is re-read instead of taken from the cached field, so a change
                        // made while the popup was open decides whether the reminder follows.
                        // Level 0 or read-only settings end the chain here.
                        boolean readonly = Settings2.getInstance(parent).isReadOnly();
                        if (getReminderLevel() != 0
                                && !readonly) {
                            showDialog(2);
                        }
                    }
                });

        return builder.create();
    }

    /**
     * Maps id 1 to the preference dialog and id 2 to the reminder dialog and stores the result in
     * the dialog field. The dialog is made non-cancelable, so it closes only through its buttons
     * or an explicit dismiss.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        switch (dialogId) {
            case 1:
                dialog = createPreferenceDialog();
                break;
            case 2:
                dialog = createReminderDialog();
                break;
        }
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        return dialog;
    }

    @Override
    public void onSettingChanged(String key, String value) {
        Context ctxWrapper = getActivity();
        // Without an activity there are no settings to query, so the change is ignored.
        if (ctxWrapper == null) {
            return;
        }
        // Only a change of the Managed key that leaves settings read-only closes the open dialog.
        if ("Managed".equals(key)
                && Settings2.getInstance(ctxWrapper)
                .isReadOnly() && dialog != null) {
            dialog.dismiss();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screen view is reported with the application context, and only when attached.
        Activity ctx = getActivity();
        if (null != ctx) {
            reportScreenView(ctx.getApplicationContext());
        }
    }

    private void reportScreenView(Context ctxWrapper) {
        // Sends the screen name and category to ReportBuilder, then logs a debug trace under the
        // REPORT tag.
        ReportBuilder.reportScreen(ctxWrapper, "Security Scan - Main Screen",
                "Security", null, true, null);
        Log2.debug("REPORT", "reportScreenSecurityMain");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (getActivity() == null) {

        }
    }

}
