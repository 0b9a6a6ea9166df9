/*
 * Shows a subscription summary line whose text, color and indicator level follow the license
 * state, and reports a matching risk level to RiskRatingManager under a key tied to this instance.
 * The key is added in onCreate and removed in onDestroy. License observation is registered in
 * onResume and dropped in onPause, and license-change callbacks rerun refreshStatus on the UI
 * thread. The entry is hidden for registered users unless activation was silent, and proceeding
 * while unregistered starts phone activation instead.
 */
package com.zenrivio.activation.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.fragment.toolkit.EntryFragment;
import com.zenrivio.license.Component;
import com.zenrivio.license.ComponentRegistrar;
import com.zenrivio.license.FeatureChecker2;
import com.zenrivio.config.PreferenceUtils;
import com.zenrivio.resources.ResourceIds;
import com.zenrivio.riskrating.RiskLevel;
import com.zenrivio.riskrating.RiskRatingManager;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.utils.QuaveVexIntents;

public class SubscriptionStatusFragment extends EntryFragment
    implements View.OnClickListener, Component {
    private ImageView indicatorView;
    private String subscriptionTitle;
    private String riskRatingKey;
    private FeatureChecker2 subscription;
    /**
     * A single instance that is posted to the UI thread each time the license changes.
     */
    private final Runnable statusRefresher = new Runnable() {
        @Override
        public void run() {
            refreshStatus();
        }
    };

    @Override
    public boolean canProceed() {
        Activity activity = getActivity();
        // Registered users proceed as the base class decides; otherwise the result of starting the
        // activation action is returned.
        return PreferenceUtils.getBoolean(activity, "user_registered")
            ? super.canProceed()
            : startAction(QuaveVexIntents.ACTIVATE_PHONE.toString());
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        
        // Sets the inherited layout, action and extras on attach, before onCreate and onCreateView
        // run.
        layoutResId = ResourceIds.LayoutRes.subscription_fragment;
        action = QuaveVexIntents.SHOW_PAYMENT_ACTIVITY.toString();
        Bundle args = new Bundle();
        args.putString("ga_data_trail", "Subscription status");
        extras = args;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        subscription = new ComponentRegistrar(getActivity());
        subscriptionTitle = getString(ResourceIds.StringRes.ws_subscription);
        // Appending hashCode ties the rating key to this fragment instance.
        riskRatingKey = "license.ss." + hashCode();

        FragmentActivity activity = getActivity();
        if (activity != null) {
            RiskRatingManager.getInstance(activity).addUri(riskRatingKey);
        }
    }

    @Override
    public void onDestroy() {
        Activity activity = getActivity();
        RiskRatingManager.getInstance(activity).removeUri(riskRatingKey);
        
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = super.onCreateView(inflater, container, savedInstanceState);

        indicatorView = (ImageView) result.findViewById(ResourceIds.IdRes.indicator);

        return result;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Paired with the unregister in onPause, so callbacks arrive only while resumed; the
        // immediate refresh picks up changes missed while paused.
        subscription.registerLicenseObserver(this);

        refreshStatus();
    }

    @Override
    public void onPause() {
        subscription.unregisterLicenseObserver(this);

        super.onPause();
    }

    protected void refreshStatus() {
        Activity activity = getActivity();
        if (activity != null) {
            // These defaults cover the unregistered case: inactive text in the risk color, while
            // the rating reported below is Safe.
            RiskLevel riskLevel = RiskLevel.Risk;
            int riskColorResId = ResourceIds.ColorRes.text_risk;

            String licenseState = getString(ResourceIds.StringRes.ws_subscription_status_inactive);

            if (PreferenceUtils.getBoolean(activity, "user_registered")) { 
                int subscriptionState = subscription.getSubscriptionType();
                if (2 == subscriptionState) {
                    // expired
                    licenseState = getString(ResourceIds.StringRes.ws_subscription_status_expired);
                    // In the expired state the shown color and indicator stay at Risk; only the
                    // reported rating depends on the free-unlimited config.
                    if (ConfigManager.getInstance(activity).getBooleanConfig(ConfigManager.Configuration.IS_FREE_UNLIMITED_PRODUCT)) {
                        RiskRatingManager.getInstance(activity).rateUri(riskRatingKey, RiskLevel.Safe);
                    } else {
                        RiskRatingManager.getInstance(activity).rateUri(riskRatingKey, RiskLevel.Risk);
                    }
                } else {
                    // Threshold in days at or below which a non-premium active subscription is
                    // shown as a reminder.
                    long premiumAutoRenewBannerDaysLeft = ConfigManager.getInstance(getActivity()).getLongConfig(ConfigManager.Configuration.ODT_RENEWAL_BANNER_CHECK_DAY);
                    // The ceiling division below turns 1.5 days (129600000 ms) into 2 and exactly
                    // one day into 1; an expiry at or before now also counts as 1 day.
                    long timeDiff = subscription.getSubscriptionExpiryTime() - System.currentTimeMillis();
                    // whole days left, rounded up
                    long daysLeft = (0 < timeDiff)
                        ? (timeDiff + 86400000L - 1) / 86400000L
                                : 1;

                    // This state is Safe when more days are left than the threshold, and Reminding
                    // otherwise.
                    if (1 == subscriptionState) {
                        // about to expire
                        String daysLeftString;
                        // A count of 1 picks the singular string; other counts pass daysLeft as
                        // the format argument.
                        if (1 == daysLeft) {
                            daysLeftString = getString(ResourceIds.StringRes.ws_subscription_status_about_to_expire_day_left);
                        } else {
                            daysLeftString = getString(ResourceIds.StringRes.ws_subscription_status_about_to_expire_days_left,
                                daysLeft);
                        }

                        licenseState = daysLeftString;
                        // At the threshold itself, e.g. 3 days left with a threshold of 3, the
                        // reminder level applies.
                        if (daysLeft > premiumAutoRenewBannerDaysLeft) {
                            riskLevel = RiskLevel.Safe;
                            riskColorResId = ResourceIds.ColorRes.text_safe;
                        } else {
                            riskLevel = RiskLevel.Reminding;
                            riskColorResId = ResourceIds.ColorRes.text_reminder;
                        }
                    } else if (4 != subscriptionState && daysLeft <= premiumAutoRenewBannerDaysLeft) {
                        // active, only a few days are left
                        riskLevel = RiskLevel.Reminding;
                        riskColorResId = ResourceIds.ColorRes.text_reminder;
                        if (1 == daysLeft) {
                            licenseState =
                                getString(ResourceIds.StringRes.ws_subscription_status_active_day_left);
                        } else {
                            licenseState = getString(
                                ResourceIds.StringRes.ws_subscription_status_active_days_left,
                                daysLeft);
                        }
                    } else {
                        // premium version or auto-renewing
                        riskLevel = RiskLevel.Safe;
                        // Reached for state 4 whatever the days left, and for any other state with
                        // more days left than the threshold.
                        riskColorResId = ResourceIds.ColorRes.text_safe;
                        licenseState = getString(ResourceIds.StringRes.ws_subscription_status_active_premium);
                    }

                    // Registered, non-expired states report the same level the UI shows.
                    RiskRatingManager.getInstance(activity).rateUri(riskRatingKey, riskLevel);
                }
            }
            else {
                RiskRatingManager.getInstance(activity).rateUri(riskRatingKey, RiskLevel.Safe);
            }

            // The color is masked to its low 24 bits, so alpha is dropped and six hex digits are
            // printed; 0xFF2E7D32 becomes 2E7D32 in the font tag.
            CharSequence status = Html.fromHtml(
                String.format("<font>%s</font><font color=\"#%06X\">%s</font>", 
                    subscriptionTitle, 0xFFFFFF & activity.getResources().getColor(riskColorResId), 
                        licenseState));
            setSummary(status);

            if (indicatorView != null) {
                // The drawable level is the RiskLevel ordinal, so reordering that enum changes
                // which image is shown.
                indicatorView.setImageLevel(riskLevel.ordinal());
            }
            boolean isUserRegistered = PreferenceUtils.getBoolean(activity, "user_registered");
            boolean isSilentActivation = ConfigManager.getInstance(activity).isSilentActivation();
            if(Log2.isLoggable("SubscriptionStatusFragment", Log.DEBUG)) {
            	Log2.debug("SubscriptionStatusFragment", "Is user reg: "+isUserRegistered);
            	Log2.debug("SubscriptionStatusFragment", "Is silent activation: "+isSilentActivation);
            }

            /**
             * The panel is toggled depending on whether the user is registered
             * and whether the activation was silent.
             */
            if(isUserRegistered && !isSilentActivation) {
	            // isShown is checked first so setShown runs only on a real change.
	            if(isShown()) {
	                setShown(false);
	            }
            }else {
            	if(!isShown()) {
            		setShown(true);
            	}
            }
        }
    }

    @Override
    public void onLicenseChanged() {
        Activity activity = getActivity();
        if (activity != null) {
            // refreshStatus touches views, so it is forced onto the UI thread; while detached the
            // change is skipped until the next onResume refresh.
            activity.runOnUiThread(statusRefresher);
        }
    }
}
