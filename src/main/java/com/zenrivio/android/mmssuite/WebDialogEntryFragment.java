/*
 * Provides a Web Security entry whose primary action opens a help dialog when the feature is
 * enabled, or otherwise starts the feature action or phone activation. The dialog is requested as
 * id 1 through showDialog and built in onCreateDialog, and each creation sends a screen-view
 * report first.
 */
package com.zenrivio.android.mmssuite;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.app.AppDialog;
import com.zenrivio.config.PreferenceUtils;
import com.zenrivio.fragment.toolkit.FeatureFragment;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManager2;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.resources.ResourceIds;
import com.ixsarix.utils.QuaveVexIntents;

public class WebDialogEntryFragment extends FeatureFragment {
    /**
     * Create the Web Security help dialog.
     *
     * @return dialog
     */
    private Dialog createDialog() {

        // The report is only sent while the fragment is attached to an activity.
        Context appContext = (getActivity() == null )? null : getActivity().getApplicationContext();
        if(appContext != null) {
            reportScreenView(appContext);
        }
        AppDialog.DialogBuilder builder = new AppDialog.DialogBuilder(getActivity());
        // Not cancelable, so the Close button is the way to dismiss the dialog.
        builder.setCancelable(false);
        builder.setPositiveButton(ResourceIds.StringRes.btn_close, 0, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

            }
        });
        builder.setTitle(ResourceIds.StringRes.mms_sa_main_title);
        builder.setMessage(ResourceIds.StringRes.mms_sa_dialog_help);

        return builder.create();
    }



    private void reportScreenView(Context context) {
        ReportManager2 mgr = new ReportManagerDelegate(getActivity().getApplicationContext());
        // Nothing is sent when the report manager is unavailable.
        if (mgr.isAvailable2()) {
            Report report = ReportBuilder.create("screen");
            report.putField("screen", "Web Security - Web Security");
            report.putField("feature", "Security");
            report.putField("userInitiated", "true");
            mgr.report2(report);
            Log2.debug("REPORT", "reportScreenWebSecDialogReport");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Updates the entry's enabled state from the license each time the view is created.
        updateFeature(isFeatureEnabled());

        return view;
    }

    @Override
    public boolean onPrimaryAction() {
        // Follows the same routing as the main entry tile: without the feature, registered users
        // go to its action and unregistered ones to phone activation, with the after-activation
        // action passed in extras.
        if (isFeatureEnabled()) {
            // Show the help dialog
            showDialog(1);
        } else {
            if (PreferenceUtils.getBoolean(getActivity(), "user_registered")) {
                startAction(action);
            }
            else {
                Bundle extras = new Bundle();
                extras.putString("action_after_activation", "mcafee.intent.action.main.sa");
                this.extras = extras;
                startAction(QuaveVexIntents.ACTIVATE_PHONE.toString());
            }
        }

        // Always true, marking the action as handled.
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dlg = null;
        // Only id 1 is known; any other id returns null rather than deferring to the base class.
        switch (id) {
            case 1:
                dlg = createDialog();
                break;

            default:
                break;
        }

        return dlg;
    }

    @Override
    protected void onInitializeAttributes(Context context) {
        super.onInitializeAttributes(context);

        // The feature name set here is the SA feature's string, the same one the other fragments
        // pass to the license checker.
        featureName = context
                .getString(ResourceIds.StringRes.feature_sa);
        iconId = ResourceIds.DrawableRes.ic_web_protect;
        title = context
                .getText(ResourceIds.StringRes.mms_sa_main_title);
        disabledIconId = ResourceIds.DrawableRes.ic_web_protect_disabled;
        summary = context
                .getText(ResourceIds.StringRes.mms_sa_main_summary);
    }

}
