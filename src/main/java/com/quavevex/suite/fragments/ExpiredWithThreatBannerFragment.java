/*
 * Decides what the inherited renewal banner shows for about-to-expire, expired, upsell and threat
 * states, and whether it shows at all. refreshBanner reads the subscription type and expiry from
 * subscriptionTracker and picks a RiskLevel, title and summary. It also records the trigger label
 * used in payment reports and the bannerEnabled flag, and toggles the buy and next buttons.
 * shouldShowBanner separately combines the superclass decision with registration, upsell-bar,
 * threat, expiry and flex-account rules. The fragment registers with UpsellNotificationManager in
 * onCreate and unregisters in onDestroy; upsell callbacks and some banner events call
 * onLicenseChanged.
 */
package com.quavevex.suite.fragments;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.zenrivio.activation.fragments.RenewalExpiredBannerFragment;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.config.PreferenceUtils;
import com.zenrivio.product.ProductInfo;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManager2;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.resources.ResourceIds;
import com.zenrivio.riskrating.RiskLevel;
import com.zenrivio.vsm.sdk.VirusScanManager;
import com.zenrivio.vsm.sdk.VsmThreatMgr;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.notification.upsellNotificationHelper.UpsellNotificationManager;
import com.ixsarix.notification.upsellNotificationHelper.UpsellNotificationObserver;
import com.ixsarix.utils.AccountSubscription;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.StringFormatter;

/**
 * Banner fragment that displays the about-to-expire, expired, upsell and
 * expired-with-threat messages.
 */
public class ExpiredWithThreatBannerFragment
        extends RenewalExpiredBannerFragment implements UpsellNotificationObserver{

    private static final String TAG = ExpiredWithThreatBannerFragment.class
            .getSimpleName();

    /**
     * Sent as the "trigger" field of payment-flow reports; set by refreshBanner, so it is null
     * until the first refresh.
     */
    private String trigger;
    /**
     * Set by refreshBanner; while false, isBannerEnabled returns true without consulting the
     * superclass or sending a report.
     */
    private boolean bannerEnabled = true;

    /**
     * Looked up in onCreateView and possibly null if the layout lacks them; each use checks for
     * null first.
     */
    private Button buyButton;
    private ImageView nextButton;

    /**
     * @return threat count if any detected.
     */
    private int getThreatCount() {
        FragmentActivity activity = getActivity();

        int counts = 0;
        // Returns 0 when detached or when the virus-scan SDK has no threat manager.
        if (activity == null) {
            return counts;
        }

        VsmThreatMgr mgr =
                (VsmThreatMgr) VirusScanManager
                        .getInstance(activity)
                        .getManager("sdk:ThreatMgr");
        if (mgr != null) {
            counts = mgr.getCount();
        }
        return counts;
    }

    /**
     * @return it will return upsell message.
     */
    private String getUpsellMessage() {
        // Fallback message, kept when the chosen array is null or empty or a resource lookup
        // throws NotFoundException.
        String message = StringFormatter.format(getActivity().getString(
                ResourceIds.StringRes.ws_acenter_warning_expiry_sub),
                new String[] { ProductInfo.getString(getActivity(), "product_name") });
        //get the message based on message counter.
        try {
            // The rotating index is stored as the "msgCounter" policy; this method reads it and
            // may reset it, but never advances it.
            int msgCounter = UpsellNotificationManager.getInstance(getActivity())
                    .getIntegerPolicy(
                            "msgCounter", 0);
            String[] messages = null;

            // Free-unlimited products draw from their own message array.
            if (ConfigManager.getInstance(getActivity()).getBooleanConfig(
                    ConfigManager.Configuration.IS_FREE_UNLIMITED_PRODUCT)) {
                messages = getActivity().getResources().getStringArray(
                        ResourceIds.ArrayRes.upsell_bar_messages_full_free_unlimited);
            } else {
                messages = getActivity().getResources().getStringArray(
                        ResourceIds.ArrayRes.upsell_bar_messages);
            }

            if (messages != null && messages.length > 0) {
                // Example: counter 5 with three messages is out of range, so 0 is stored back and
                // messages[0] is returned; a negative counter is handled the same way.
                if (msgCounter >= messages.length || msgCounter < 0) {
                    // reset the counter if it is out of the range of the
                    // messages.
                    UpsellNotificationManager.getInstance(getActivity())
                            .setIntegerPolicy(
                                    "msgCounter",
                                    0);
                    msgCounter = 0;
                }

                message = messages[msgCounter];
            }
        } catch (Resources.NotFoundException e) {
        }

        return message;
    }

    private void reportPaymentFlowTrigger() {
        ReportManager2 report = new ReportManagerDelegate(getActivity());
        // The event is only sent when the report manager is available.
        if (report.isAvailable2()) {

            Report rptShowmessage = ReportBuilder.create("event");

            rptShowmessage.putField("event",
                    "payment_flow_trigger");
            rptShowmessage.putField("feature",
                    "General");
            rptShowmessage.putField("category", "Payment");
            rptShowmessage.putField("action",
                    "Payment Triggered");
            rptShowmessage.putField("trigger", trigger);
            rptShowmessage.putField("interactive", String.valueOf(true));
            rptShowmessage.putField("userInitiated", String.valueOf(true));
            report.report2(rptShowmessage);
        }

    }

    /**
     * true shows the buy button and hides the next arrow; false does the reverse.
     */
    private void setBannerClosed(boolean enabled){
        if(buyButton != null){
            buyButton.setVisibility(enabled ? View.VISIBLE : View.GONE);
        }

        if(nextButton != null){
            nextButton.setVisibility(enabled ? View.GONE : View.VISIBLE);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The superclass inflates the layout; the lookups expect it to contain btnBuy and next.
        View root = super.onCreateView(inflater, container, savedInstanceState);

        buyButton = (Button) root.findViewById(ResourceIds.IdRes.btnBuy);
        nextButton = (ImageView) root.findViewById(ResourceIds.IdRes.next);

        return root;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log2.debug(TAG, "onCreate.");

        // Paired with the removal in onDestroy, so upsell callbacks stop reaching this fragment
        // after it is destroyed.
        UpsellNotificationManager.getInstance(getActivity())
                .addNotificationObserver(this);
    }

    @Override
    public void setPromoVisible(boolean visible) {
        if (nextButton != null) {
            // INVISIBLE rather than GONE keeps the arrow's space in the layout while the promo
            // shows.
            if (visible)
                nextButton.setVisibility(View.INVISIBLE);
            else
                nextButton.setVisibility(View.VISIBLE);
            // When purchase and promotion controls are off, this overrides both cases and removes
            // the arrow.
            if (!ConfigManager.getInstance(getActivity()).getBooleanConfig(
                    ConfigManager.Configuration.ENABLE_PURCHASE_AND_PROMOTION_CONTROLS)) {
                nextButton.setVisibility(View.GONE);
            }
        }
        super.setPromoVisible(visible);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        UpsellNotificationManager.getInstance(getActivity())
                .removeNotificationObserver(this);
    }

    @Override
    public boolean isBannerEnabled() {
        boolean toShow;
        // In the enabled case, each query also sends a payment-flow report, and a pending
        // upsell-bar flag is cleared and followed by onLicenseChanged.
        if (!bannerEnabled) {
            toShow = true;
        } else {
            toShow = super.isBannerEnabled();

            reportPaymentFlowTrigger();
            if (UpsellNotificationManager.getInstance(getActivity()).isUpsellBarShowing()) {
                //reset the banner visibility to false.
                UpsellNotificationManager.getInstance(getActivity()).setUpsellBarShowing(
                        false);
                onLicenseChanged();
            }
        }
        return toShow;
    }

    @Override
    protected void onBannerClosed() {
        // Only the Upsell level reacts to closing; for other levels this override does nothing,
        // not even the superclass close.
        if (getRiskLevel() == RiskLevel.Upsell) {
            UpsellNotificationManager.getInstance(getActivity()).setUpsellBarShowing(
                    false);
            // When uptrade is allowed in an active subscription and possible on this device, the
            // banner is re-evaluated through onLicenseChanged instead of being closed.
            if (ConfigManager.getInstance(getActivity()).getBooleanConfig(
                    ConfigManager.Configuration.ENABLE_UPTRADE_IN_ACTIVE_SUBSCRIPTION)
                    &&  CommonPhoneUtils.canUptrade(getActivity())) {
                onLicenseChanged();
            } else {
                super.onBannerClosed();
            }
        }
    }

    @Override
    protected void updateBannerLevel(RiskLevel level) {
        super.updateBannerLevel(level);
        // getView() must be non-null here. The Upsell level hides the whole banner view and
        // switches the buttons to the next arrow.
        getView().setVisibility(level == RiskLevel.Upsell ? View.GONE
                : View.VISIBLE);
        if (level == RiskLevel.Upsell) {
            setBannerClosed(false);
        }
    }

    /**
     * Both upsell callbacks re-evaluate the banner through onLicenseChanged.
     */
    @Override
    public void onUpsellDismissed() {
        onLicenseChanged();
    }

    @Override
    public void onUpsellUpdated() {
        onLicenseChanged();
    }


    @Override
    public void onBannerResume() {
        super.onBannerResume();
    }


    @Override
    public void refreshBanner() {
        FragmentActivity context = getActivity();
        if (context != null) {
            int status = subscriptionTracker.getSubscriptionType();
            long duration = subscriptionTracker.getSubscriptionExpiryTime()
                    - System.currentTimeMillis();
            long days = 1L;
            // Remaining time is rounded up: 1.5 days is 129,600,000 ms, and (129,600,000 +
            // 86,399,999) / 86,400,000 = 2 days. An expiry that has passed keeps the default of 1.
            if (0 < duration) {
                // round the remaining time up to whole days
                days = (duration + 86400000L - 1L)
                        / 86400000L;
            }

            RiskLevel level = RiskLevel.Risk;
            String title;
            String description;
            boolean isTrial = 1 == status;

            // Type 2, or a showing upsell bar while uptrade in an active subscription is enabled,
            // selects the Upsell level with the rotating upsell message. Everything else gets the
            // about-to-expire reminder.
            if (2 == status
                    || (ConfigManager.getInstance(getActivity()).getBooleanConfig(
                    ConfigManager.Configuration.ENABLE_UPTRADE_IN_ACTIVE_SUBSCRIPTION) &&
                    UpsellNotificationManager.getInstance(getActivity())
                            .isUpsellBarShowing() )) {
                level = RiskLevel.Upsell;
                extras = new Bundle();
                extras.putString("ga_data_trail",
                        "UpsellBanner");
                isTrial = 1 == subscriptionTracker.getSubscriptionType();
                trigger = "Go Premium Blue Banner";
                title = null;
                description = getUpsellMessage();
                bannerEnabled = true;
                ConfigManager cm = ConfigManager.getInstance(getActivity());
                // A type 2 subscription with no subscription timestamp is shown at Risk level as
                // an expired trial instead, using the _mssb strings when isMssbProduct is true.
                if (cm.getSubscriptionTimestamp() == 0
                        && status == 2) {
                    boolean isMsbb = cm.isMssbProduct();
                    extras.putString("ga_data_trail",
                            "ExpiredBanner");
                    title = getString(isMsbb
                            ? ResourceIds.StringRes.ws_renewal_trial_title_expired_mssb
                            : ResourceIds.StringRes.ws_renewal_trial_title_expired);
                    description = getString(isMsbb
                            ? ResourceIds.StringRes.ws_renewal_trial_summary_expired_mssb
                            : ResourceIds.StringRes.ws_renewal_trial_summary_expired);

                    // Holds the purchase-and-promotion-controls flag; the buy button and
                    // bannerEnabled are on only for non-MSSB products with those controls.
                    boolean isRegistered = cm.getBooleanConfig(ConfigManager.Configuration.ENABLE_PURCHASE_AND_PROMOTION_CONTROLS);
                    setBannerClosed(!isMsbb && isRegistered);
                    bannerEnabled = !isMsbb && isRegistered;
                    level = RiskLevel.Risk;
                    trigger = "Expired red top banner";
                }

            } else {
                level = RiskLevel.Reminding;
                trigger = "About-to-expire orange top banner";
                bannerEnabled = true;
                extras = new Bundle();
                extras.putString("ga_data_trail",
                        "AboutToExpiryBanner");

                // Exactly one remaining day uses the _one title; otherwise the day count, e.g. 5,
                // is formatted into the _other title.
                if (1L == days) {
                    title = getString(isTrial ? ResourceIds.StringRes.ws_renewal_trial_title_one
                            : ResourceIds.StringRes.ws_renewal_subscription_title_one);
                } else {
                    title = getString(
                            isTrial ? ResourceIds.StringRes.ws_renewal_trial_title_other
                                    : ResourceIds.StringRes.ws_renewal_subscription_title_other,
                            Long.valueOf(days));
                }
                description = getString(isTrial ? ResourceIds.StringRes.ws_renewal_trial_summary
                        : ResourceIds.StringRes.ws_renewal_subscription_summary);
                // In the reminder case, the buy button and bannerEnabled follow the
                // purchase-and-promotion-controls setting.
                boolean enabled = ConfigManager
                        .getInstance(getActivity())
                        .getBooleanConfig(ConfigManager.Configuration.ENABLE_PURCHASE_AND_PROMOTION_CONTROLS);
                setBannerClosed(enabled);
                bannerEnabled = enabled;
            }

            int threatCount = getThreatCount();
            // Detected threats on a type 2 subscription override the choices above: Risk level,
            // the threat text as title and no summary.
            if (2 == status
                    && threatCount > 0) {
                bannerEnabled = true;
                String threatText = "";
                level = RiskLevel.Risk;
                trigger = "Expired red top banner";
                Context ctx = getActivity();
                extras = new Bundle();
                extras.putString("ga_data_trail",
                        "Expired with Threat");
                title = null;
                // One threat uses the singular string; more put the count into
                // vsm_str_detected_threats. Both append a buy hint for trials or a renew hint
                // otherwise.
                if (1 == threatCount) {
                    threatText = ctx
                            .getString(ResourceIds.StringRes.vsm_str_detected_one_threat)
                            + ". "
                            + ctx.getString(isTrial ? ResourceIds.StringRes.ws_buy_to_remove_threat
                            : ResourceIds.StringRes.ws_renew_to_remove_threat);
                } else {
                    threatText = ctx.getString(ResourceIds.StringRes.vsm_str_detected_threats,
                            Integer.toString(threatCount)) + ". "
                            + ctx.getString(isTrial ? ResourceIds.StringRes.ws_buy_to_remove_threat
                            : ResourceIds.StringRes.ws_renew_to_remove_threat);
                }
                description = null;
                title = threatText;

            }

            setRiskLevel(level);
            setTitle(title);
            // Only upsell messages are parsed as HTML.
            if(level == RiskLevel.Upsell){
                setSummary(Html.fromHtml(description));
            }else{
                setSummary((CharSequence) description);
            }

            // The promo is visible only at the Upsell level when uptrade is supported.
            setPromoVisible(RiskLevel.Upsell == level
                    && ConfigManager.getInstance(getActivity()).getBooleanConfig(ConfigManager.Configuration.UPTRADE_SUPPORTED));
            reportImpression(level);
            // The banner type is stored as the RiskLevel ordinal in the extras built by the branch
            // taken above.
            if (null != extras) {
                extras.putInt("banner_type", level.ordinal());
            }

        }
    }

    @Override
    protected boolean shouldShowBanner() {
        // Later rules override the superclass decision in the order written, so the flex rule at
        // the end wins over the rest.
        boolean showBanner = super.shouldShowBanner();

        // For registered users, visibility follows the upsell-bar flag in two cases. The first is
        // when the superclass says no and uptrade in an active subscription is enabled; the second
        // is any other type 2 subscription. The type 2 case can turn a superclass yes into no.
        if (PreferenceUtils.getBoolean(getActivity(), "user_registered")) {

            if(!showBanner
                    && ConfigManager.getInstance(getActivity()).getBooleanConfig(
                    ConfigManager.Configuration.ENABLE_UPTRADE_IN_ACTIVE_SUBSCRIPTION)){
                showBanner = getActivity() != null ? UpsellNotificationManager
                        .getInstance(getActivity()).isUpsellBarShowing() : false;
            }else if (2 == subscriptionTracker
                    .getSubscriptionType()) {
                showBanner = getActivity() != null ? UpsellNotificationManager
                        .getInstance(getActivity()).isUpsellBarShowing() : false;
            }
        }
        // Any detected threat forces the banner on.
        if (!showBanner && getThreatCount() > 0) {
            showBanner = true;
        }

        // So does a type 2 subscription with no subscription timestamp, which refreshBanner shows
        // as an expired trial at Risk level.
        if (2 == subscriptionTracker.getSubscriptionType()
                && ConfigManager.getInstance(getActivity()).getSubscriptionTimestamp() == 0) {
            showBanner = true;
        }

        //If the subscription type is flex banner should not be shown
        int subscriptionType = ProductInfo.getInt(getActivity(),
                "product_account_subscription");

        boolean isFlexSupressEnabled = ConfigManager.getInstance(getActivity())
                .getBooleanConfig(ConfigManager.Configuration.SUPRESS_UPSELL_FOR_FLEX);
        // For flex accounts with SUPRESS_UPSELL_FOR_FLEX on, the banner is hidden even when
        // threats or expiry forced it on above.
        if (showBanner && isFlexSupressEnabled) {
            if (AccountSubscription.EFlex.matches(subscriptionType)) {
                if (Log2.isLoggable(TAG, Log.DEBUG)) {
                    Log2.debug(TAG, "Setting banner display to false because account subscription is flex");
                }
                showBanner = false;
            }
        }
        return showBanner;
    }

}
