/*
 * Feature tile for the app profile feature. It shows a summary and an accessibility prompt
 * depending on registration, license state and whether TopAppMonitor has a policy. onViewCreated
 * and onLicenseChanged call refreshStatus, which runs refreshSummary on the UI thread.
 * refreshSummary picks the summary text and calls updateAccessibilityStatus to show or hide the
 * prompt. onPrimaryAction opens an accessibility guide, runs the base action, or starts activation
 * with extras naming what to run afterwards.
 */
package com.zenrivio.modes;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.TextView;

import com.zenrivio.app.GuideIntentFactory;
import com.zenrivio.fragment.toolkit.FeatureFragment;
import com.zenrivio.license.ComponentRegistrar;
import com.zenrivio.license.ILicenseCheck;
import com.zenrivio.monitor.TopAppMonitor;
import com.zenrivio.config.PreferenceUtils;
import com.zenrivio.resources.R;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.StringFormatter;
import com.ixsarix.utils.QuaveVexIntents;

public class AppProfileFeatureFragment extends FeatureFragment {

    /**
     * Bound in onViewCreated and used by updateAccessibilityStatus, so that method must only run
     * once the view exists, which refreshStatus ensures by checking getView.
     */
    private TextView accessibilityPrompt;

    private void refreshSummary() {
        Activity activity = getActivity();
        View mainView = getView();
        // Returns early while the fragment is detached or its view is not yet created.
        if (activity == null || mainView == null) {
            return;
        }
        TextView summaryView = (TextView) mainView.findViewById(android.R.id.summary);

        if(!PreferenceUtils.getBoolean(getActivity(), "user_registered")) {
            // Masking with 0xFFFFFF drops the alpha byte so the color fits six hex digits; for
            // example 0xFFAA3300 becomes AA3300.
            Spanned html = Html.fromHtml(String.format("<font color=\"#%06X\">&nbsp;%s</font>",
                    activity.getResources().getColor(R.color.text_reminder) & 0xFFFFFF,
                    activity.getString(R.string.activate_now)));
            setSummary(html);
            CommonPhoneUtils.setCompoundDrawables(summaryView, R.drawable.ic_reminder_square, 0, 0, 0);
            summaryView.setVisibility(View.VISIBLE);
            // Unregistered users never see the accessibility prompt.
            updateAccessibilityStatus(false);
        } else {
            summaryView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

            // I'm registered
            if (2 == new ComponentRegistrar(getActivity()).getState() && !isFeatureEnabled()) {
                // Reached when the registrar state is 2 and the feature is off. The disabled
                // summary is shown unless the config hides summaries, or the state still reads 2
                // with a zero status timestamp, in which case the summary is cleared.
                ILicenseCheck cr = new ComponentRegistrar(getActivity());
                ConfigManager configManager = ConfigManager.getInstance(getActivity());
                if (!configManager.isSummaryHidden() && (cr.getState() != 2 || configManager.getStatusTimestamp() != 0)) {
                    setSummary(disabledSummary);
                } else {
                    setSummary((CharSequence) null);
                }
                updateAccessibilityStatus(false);
            } else {
                // Any other registered case shows the enabled summary and allows the prompt.
                setSummary(enabledSummary);
                updateAccessibilityStatus(true);
            }
        }
    }

    private void launchAccessibilityGuide(Context context) {
        Intent intent = GuideIntentFactory.createIntent(context.getApplicationContext(),
                "mcafee.intent.action.accessibility_guide");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // The extras fill the guide screen: icon, title, description, product name, feature label,
        // and the step text with the product name substituted.
        intent.putExtra("icon", R.drawable.accessibility_icon_profile);
        intent.putExtra("title" , getString(R.string.profile_as_guide_title));
        intent.putExtra("desc", getString(R.string.profile_as_guide_description));

        String productName = context.getString(R.string.app_short_name);
        intent.putExtra("product-name", productName);
        intent.putExtra("initiate-feature", "Set Profile");

        intent.putExtra("steps", StringFormatter.format(getString(R.string.steps_enable_accessibility), new String[]{productName}));

        intent.putExtra("base-activity", new Intent("mcafee.intent.action.main.privacy"));

        startActivity(intent);
    }

    private void updateAccessibilityStatus(boolean isAsNeeded) {
        if (getActivity() == null ) {
            return;
        }

        TopAppMonitor appMonitor = TopAppMonitor.getInstance(getActivity().getApplicationContext());
        // With a policy available the prompt is hidden whatever isAsNeeded says; without one it
        // gets the status icon and is shown only when isAsNeeded is true.
        if (appMonitor.isPolicyAvailable()) {
            accessibilityPrompt.setVisibility(View.GONE);
        } else {
            CommonPhoneUtils.setCompoundDrawables(accessibilityPrompt, R.drawable.ic_as_status, 0, 0, 0);
            if (isAsNeeded) {
                accessibilityPrompt.setVisibility(View.VISIBLE);
            } else {
                accessibilityPrompt.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        accessibilityPrompt = (TextView) view.findViewById(R.id.accessibility_prompt);
        refreshStatus();
    }

    @Override
    protected void updateFeature(boolean refresh) {
        super.updateFeature(refresh);

        // For unregistered users the reminder indicator replaces whatever the base update set.
        if(!PreferenceUtils.getBoolean(getActivity(), "user_registered")) {
            setIndicator(reminderIndicator);
        }
    }

    @Override
    public boolean onPrimaryAction() {
        boolean isDone = true;

        // Registered users get the guide when there is no policy and the base action otherwise,
        // and isDone stays true in both cases. Only the activation path returns startAction's
        // result.
        if(PreferenceUtils.getBoolean(getActivity(), "user_registered")) {
            if( !TopAppMonitor.getInstance(getActivity()).isPolicyAvailable() ) {
                if(getActivity() != null) launchAccessibilityGuide(getActivity());
            } else {
                super.onPrimaryAction();
            }
        } else {
            // A fresh Bundle replaces any extras left from an earlier call.
            extras = new Bundle();
            // Pass this feature's id to the activation screen.
            extras.putInt("trigger_id", 3);

            // Action to run after a successful activation.
            extras.putString("action_after_activation", "mcafee.intent.action.main.privacy");
            isDone = startAction(QuaveVexIntents.ACTIVATE_PHONE.toString());
        }

        return isDone;
    }

    @Override
    protected void onInitializeAttributes(Context context) {
        super.onInitializeAttributes(context);
        // Set after super so this layout overrides the base default.
        layoutResId = R.layout.profile_entry_fragment;
    }

    @Override
    public void onLicenseChanged() {
        super.onLicenseChanged();
        refreshStatus();
    }

    protected void refreshStatus() {
        final Activity activity = getActivity();
        if (activity != null) {

            // runOnUiThread lets this be called from any thread and runs at once if already on the
            // UI thread. The view is checked again when the runnable runs because it may be gone
            // by then.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (getView() != null) {
                        refreshSummary();
                    }
                }
            });
        }
    }
}
