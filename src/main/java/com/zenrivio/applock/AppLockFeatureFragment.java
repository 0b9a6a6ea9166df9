/*
 * Shows the App Lock entry card and routes its primary action by registration and accessibility
 * state. updateSummary picks an activation reminder, an upgrade or empty summary, or the enabled
 * summary. It also toggles an accessibility status prompt that appears only when the top-app
 * policy is unavailable. refreshStatus runs updateSummary on the UI thread and is called when the
 * view is created and when the license changes. onPrimaryAction sends unregistered users to
 * activation. Registered users get the default action, or the accessibility guide when the policy
 * is unavailable.
 */
package com.zenrivio.applock;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.app.GuideIntentFactory;
import com.zenrivio.fragment.toolkit.FeatureFragment;
import com.zenrivio.license.ComponentRegistrar;
import com.zenrivio.monitor.TopAppMonitor;
import com.zenrivio.config.PreferenceUtils;
import com.zenrivio.resources.R;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.StringFormatter;
import com.ixsarix.utils.QuaveVexIntents;

public class AppLockFeatureFragment extends FeatureFragment {
    private Context appContext = null;
    private TextView statusView = null;

    private void updateSummary() {
        Activity ctx = getActivity();
        View view = getView();
        if (ctx == null || view == null)
            return;

        TextView tv = (TextView) view.findViewById(android.R.id.summary);
        if (!PreferenceUtils.getBoolean(getActivity(), "user_registered")) {
            // Masking with 0x00FFFFFF drops the alpha byte so %06X prints exactly six hex digits;
            // for example 0xFF3366CC becomes 3366CC.
            int color = ctx.getResources().getColor(R.color.text_reminder) & 0x00FFFFFF;
            setSummary(Html.fromHtml(String.format(
                    "<font color=\"#%06X\">&nbsp;%s</font>", color,
                    ctx.getString(R.string.activate_now))));

            CommonPhoneUtils.setCompoundDrawables(tv, R.drawable.ic_reminder_square, 0, 0, 0);
            tv.setVisibility(View.VISIBLE);
            updateStatusVisibility(false);
        } else {
            tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            ComponentRegistrar registrar = new ComponentRegistrar(getActivity());
            // Subscription type 2 with the feature off gets an upgrade or blank summary and no
            // status prompt. Every other registered user sees the enabled summary.
            if (2 == registrar.getSubscriptionType()
                    && !isFeatureEnabled()) {
                registrar = new ComponentRegistrar(getActivity());
                ConfigManager cfg = ConfigManager.getInstance(getActivity());
                // With the type still 2, this reduces to showing the upgrade summary only when
                // subscription info isn't hidden and an expiry time is set; otherwise the summary
                // is cleared.
                if (!cfg.isSubscriptionInfoHidden() && (2 != registrar.getSubscriptionType()
                        || 0L != cfg.getSubscriptionExpiryTime())) {
                    setSummary(upgradeSummary);
                } else {
                    setSummary((CharSequence) null);
                }
                updateStatusVisibility(false);
            } else {
                setSummary(enabledSummary);
                updateStatusVisibility(true);
            }
        }
    }

    private void startAccessibilityGuide() {
        Log2.debug("AppLockFeatureFragment", "startAccessibilityActivity");
        // The guide intent carries its icon, title, description, setup steps formatted with the
        // product's short name, and a base-activity intent.
        Intent intent = GuideIntentFactory.createIntent(appContext, "mcafee.intent.action.accessibility_guide");
        intent.putExtra("icon", R.drawable.accessibility_icon_applock);
        intent.putExtra("title", appContext.getString(R.string.applock_as_guide_title));
        intent.putExtra("desc", appContext.getString(R.string.applock_as_guide_description));
        String prdName = appContext.getString(R.string.app_short_name);
        intent.putExtra(
                "steps",
                StringFormatter.format(
                        appContext.getString(R.string.steps_enable_accessibility),
                        new String[] { (prdName) }));
        intent.putExtra("product-name", prdName);
        intent.putExtra("initiate-feature", "App Lock");
        intent.putExtra("base-activity", new Intent("mcafee.intent.action.main.privacy"));
        startActivity(intent);
    }

    private void updateStatusVisibility(boolean isVisible) {
        TopAppMonitor monitor = TopAppMonitor.getInstance(appContext);
        // Once the top-app policy is available the prompt is hidden regardless of isVisible; only
        // without the policy does isVisible decide.
        if (monitor.isPolicyAvailable()) { // Supported
            Log2.debug("AppLockFeatureFragment",
                    "supported, hide and return.");
            statusView.setVisibility(View.GONE);
            return;
        }
        CommonPhoneUtils.setCompoundDrawables(statusView,
                R.drawable.ic_as_status, 0, 0, 0);
        if (isVisible) {
            Log2.debug("AppLockFeatureFragment", "show status.");
            statusView.setVisibility(View.VISIBLE);
        } else {
            Log2.debug("AppLockFeatureFragment", "hide status.");
            statusView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // statusView must be bound before refreshStatus, since updateStatusVisibility writes to
        // it.
        statusView = (TextView) view.findViewById(R.id.applock_as_prompt);
        refreshStatus();
    }

    @Override
    protected void onVisibilityChanged(boolean isVisible) {
        super.onVisibilityChanged(isVisible);

        // Unregistered users get the activation subtitle on every visibility change, after the
        // base class has handled it.
        if (!PreferenceUtils.getBoolean(getActivity(), "user_registered")) {
            setSubtitle(activationSubtitle);
        }
    }


    @Override
    public boolean onPrimaryAction() {
        boolean result = false;

        if (PreferenceUtils.getBoolean(getActivity(), "user_registered")) {
            if (TopAppMonitor.getInstance(getActivity()).isPolicyAvailable()) {
                result = super.onPrimaryAction();
            } else {
                startAccessibilityGuide();
                result = true;
            }
        } else {
            Bundle bundle = new Bundle();
            // The activation request carries trigger id 3 and the action to open afterwards,
            // passed through the inherited extras field before launchAction.
            bundle.putInt("trigger_id", 3);
            bundle.putString("action_after_activation",
                    "mcafee.intent.action.main.privacy");
            extras = bundle;
            result = launchAction(QuaveVexIntents.ACTIVATE_PHONE.toString());
        }

        return result;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The layout and application context are set here so both exist before the view is created
        // and before startAccessibilityGuide reads appContext.
        layoutResId = R.layout.applock_entry_fragment;
        appContext = context.getApplicationContext();
    }

    @Override
    public void onLicenseChanged() {
        super.onLicenseChanged();
        refreshStatus();
    }

    protected void refreshStatus() {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The view is checked again when the task runs, because the fragment may lose
                    // its view between posting and running.
                    if (getView() != null) {
                        updateSummary();
                    }
                }
            });
        }
    }
}
