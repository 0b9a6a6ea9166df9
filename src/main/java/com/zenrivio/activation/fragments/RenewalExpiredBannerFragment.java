/*
 * A renewal banner for expiring or expired trials and subscriptions. shouldShowBanner decides
 * whether it applies, from registration, subscription type, days left, and the configured check
 * and reappear days. refreshBanner picks the text, risk level and closability and reports an
 * impression. Visibility is re-evaluated through onLicenseChanged on start and on every license
 * change while registered. A user close is kept twice: closedByUser in instance state, and
 * bannerClosed in config, which shouldShowBanner resets once the renewal window is passed.
 */
package com.zenrivio.activation.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.zenrivio.config.PreferenceUtils;
import com.zenrivio.exceptions.UseConfigSpecificMethod;
import com.zenrivio.fragment.toolkit.BannerFragment;
import com.zenrivio.license.Component;
import com.zenrivio.license.ComponentRegistrar;
import com.zenrivio.license.FeatureChecker2;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManager2;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.resources.ResourceIds;
import com.zenrivio.riskrating.RiskLevel;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.utils.CommonPhoneUtils;

public class RenewalExpiredBannerFragment extends BannerFragment implements Component
{
    
    /**
     * Created in onCreate; registered as a license observer in onStart and unregistered in
     * onDestroyView.
     */
    protected FeatureChecker2 subscriptionTracker;
    private ConfigManager configManager;
    /**
     * Both day thresholds come from config in onCreate; the banner applies when days left are at
     * or below either one.
     */
    private int renewalCheckDay;
    private int reappearDay;
    /**
     * Persisted close flag, mirrored into config by setBannerClosed; it suppresses the banner only
     * while days left exceed reappearDay.
     */
    private boolean bannerClosed;
    /**
     * Close state of this instance only, saved and restored through the instance-state bundle; it
     * hides the banner in onLicenseChanged regardless of days left.
     */
    private boolean closedByUser = false;

    /**
     * Rebuilds the text and then re-applies the resulting risk level; posted when the banner is
     * already visible and should stay so.
     */
    private final Runnable showBannerRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            refreshBanner();
            updateBannerLevel(getRiskLevel());
        }
    };
    
    /**
     * The field is updated even when the config write throws UseConfigSpecificMethod, so memory
     * and storage can differ until the next onCreate reloads it.
     */
    private void setBannerClosed(boolean closed)
    {
        bannerClosed = closed;
        try
        {
            configManager.setConfig(ConfigManager.Configuration.ODT_RENEWAL_BANNER_CLOSED, String.valueOf(bannerClosed));
        }
        catch (UseConfigSpecificMethod e)
        {
        }
    }
    @Override
    public void onDestroyView()
    {
        this.subscriptionTracker.unregisterLicenseObserver(this);
        super.onDestroyView();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Context appContext = getActivity().getApplicationContext();
        // All renewal settings are read once here; later config changes are seen only by a new
        // instance.
        subscriptionTracker = new ComponentRegistrar(appContext);
        configManager = ConfigManager.getInstance(appContext); 
        renewalCheckDay = configManager.getIntegerConfig(ConfigManager.Configuration.ODT_RENEWAL_BANNER_CHECK_DAY);
        reappearDay  = configManager.getIntegerConfig(ConfigManager.Configuration.ODT_RENEWAL_BANNER_REAPPER_DAY);
        bannerClosed = configManager.getBooleanConfig(ConfigManager.Configuration.ODT_RENEWAL_BANNER_CLOSED);
    }

    protected void reportImpression(RiskLevel level)
    {
        // Only the two levels produced by refreshBanner are reported: Risk as Red, Reminding as
        // Orange.
        if (level == RiskLevel.Risk || level == RiskLevel.Reminding)
        {
            ReportManager2 reportManager = new ReportManagerDelegate(getContext());
            if (reportManager.isAvailable2())
            {
                Report report = ReportBuilder.create("screen");
                report.putField("feature", "General");
                report.putField("screen", "Payment - Expiry Alert - Banner");
                report.putField("userInitiated", "");
                report.putField("trigger", level == RiskLevel.Risk ? "Red" : "Orange");
                reportManager.report2(report);
            }
        }
    }
    @Override
    protected void onBannerClosed()
    {
    	super.onBannerClosed();
    	
    	// Sets both the per-instance flag and the persisted flag.
    	closedByUser = true;
    	setBannerClosed(true);
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
    
        layoutResId = ResourceIds.LayoutRes.renewal_banner;
        // The banner's action reuses the action string of the renewal intent, and the extras tag
        // the navigation source.
        action = CommonPhoneUtils.getRenewalIntent(context.getApplicationContext()).getAction();
        Bundle bundle = new Bundle();
        bundle.putString("ga_data_trail", "Renewal Expired banner");
        extras = bundle;
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        
        outState.putBoolean("mfe:savedClosedByUser", closedByUser);
    }
    
    @Override
    protected void onVisibilityChanged(int visibility)
    {
        super.onVisibilityChanged(visibility);
        if (visibility == View.VISIBLE)
        {
            // Re-checks the rules each time the banner becomes visible, and forces it back to GONE
            // when they no longer hold.
            if (shouldShowBanner())
            {
                refreshBanner();
                updateBannerLevel(getRiskLevel());
            }
            else
            {
                //hide banner
                setBannerVisibility(View.GONE);
            }
        }
    }
    
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        
        if (null != savedInstanceState)
        {
            closedByUser = savedInstanceState.getBoolean("mfe:savedClosedByUser");
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
        this.subscriptionTracker.registerLicenseObserver(this);
        // Runs once right away so the banner matches the current license without waiting for a
        // change.
        onLicenseChanged();
    }

    @Override
    public void onLicenseChanged()
    {
        Activity activity = getActivity();
        if (activity != null)
        {
            // When the banner should be shown and already is, only its content is refreshed on the
            // UI thread; a change of state goes through setBannerHidden.
            boolean updatedVisibility = false;
            // With ODT_ALLOWED off the banner is always hidden.
            if (ConfigManager.getInstance(activity.getApplicationContext()).getBooleanConfig(ConfigManager.Configuration.ODT_ALLOWED))
            {
                if (!closedByUser && shouldShowBanner())
                {
                    updatedVisibility = true;
                }
            }
    
            // Update only when visibility changes
            if (updatedVisibility == isHidden())
                setBannerHidden(!updatedVisibility);
            else if (updatedVisibility)
                activity.runOnUiThread(showBannerRunnable);
        }
    }
    
    public void refreshBanner()
    {
        if (getActivity() != null)
        {
            ConfigManager configManager = ConfigManager.getInstance(getActivity());
            // A null ConfigManager is treated as allowing purchase controls; with the setting
            // false the banner content is left unchanged.
            if(configManager == null || configManager.getBooleanConfig(ConfigManager.Configuration.ENABLE_PURCHASE_AND_PROMOTION_CONTROLS))
            {
                String title;
                String summary;
                
                int state = this.subscriptionTracker.getSubscriptionType();
                long leftDays = 0;
                long leftMillis = this.subscriptionTracker.getSubscriptionExpiryTime() - System.currentTimeMillis();
                // Round up to whole days: 1 ms left gives 1 day, and 86400001 ms gives 2 days.
                if(0 < leftMillis)
                {
                    // round up to whole days
                    leftDays = (leftMillis + 86400000L - 1) / 86400000L;
                }
                else
                {
                    // An expiry at or before now still counts as 1 day here, so the singular title
                    // is used, unlike shouldShowBanner, which keeps 0.
                    leftDays = 1;
                }
                RiskLevel riskLevel;
                // Type 2 is handled as expired: the red Risk level, with trial or subscription
                // text chosen by the previous type, where 1 means trial.
                if(2 == state)
                {
                    boolean isTrialVer = 1 == this.subscriptionTracker.getPreviousSubscriptionType();
                    title = getString(isTrialVer ?
                                            ResourceIds.StringRes.ws_renewal_trial_title_expired :
                                          ResourceIds.StringRes.ws_renewal_subscription_title_expired);
                    summary = getString(isTrialVer ?
                                            ResourceIds.StringRes.ws_renewal_trial_summary_expired :
                                           ResourceIds.StringRes.ws_renewal_subscription_summary_expired);
                    riskLevel = RiskLevel.Risk;
                }
                else
                {
                    boolean isTrialVer = 1 == state;
                    // Exactly one day picks the singular string; any other count is formatted into
                    // the plural string.
                    if(1L == leftDays)
                    {
                        title = getString(isTrialVer ?
                                                ResourceIds.StringRes.ws_renewal_trial_title_one :
                                                ResourceIds.StringRes.ws_renewal_subscription_title_one);
                    }
                    else
                    {
                        title = getString(isTrialVer ?
                                                ResourceIds.StringRes.ws_renewal_trial_title_other :
                                                ResourceIds.StringRes.ws_renewal_subscription_title_other, Long.valueOf(leftDays));
                    }
                    summary = getString(isTrialVer ?
                                    ResourceIds.StringRes.ws_renewal_trial_summary :
                                    ResourceIds.StringRes.ws_renewal_subscription_summary);
                    riskLevel = RiskLevel.Reminding;
                }
                
                
                reportImpression(riskLevel);
                setRiskLevel(riskLevel);
                setTitle(title);
                setSummary((CharSequence) summary);
                // An expired (Risk) banner cannot be closed; a Reminding banner can.
                setClosable(RiskLevel.Risk != riskLevel);
            }
        }
    }

    /**
     * see whether should show expired banner or not. The rule is:
     * 1. an expired product always shows the banner.
     * 2. a trial or subscription shows the banner once the days left reach the check day or the reappear day;
     * when the banner was closed by user, it shows again only when the days left reach the reappear day.
     *
     * @return true if the banner should be shown
     */
    protected boolean shouldShowBanner()
    {
        // Stays 0 when the expiry is at or before now, which still satisfies any threshold of 0 or
        // more.
        long leftDays = 0;
        boolean show = false;
        
        // do not show this banner if not registered yet
        if (PreferenceUtils.getBoolean(getActivity(), "user_registered"))
        {
            int licenseStatus = subscriptionTracker.getSubscriptionType();
            long leftMillis = subscriptionTracker.getSubscriptionExpiryTime() - System.currentTimeMillis();

            if (0 < leftMillis)
            {
                leftDays = (leftMillis + 86400000L - 1) / 86400000L;
            }
            // Example: check day 7, reappear day 3, 5 days left and closed gives hidden; 2 days
            // left gives shown even if closed.
            if ((3 == licenseStatus || 1 == licenseStatus)
                && (leftDays <= reappearDay || leftDays <= renewalCheckDay))
            {
                if (leftDays > reappearDay && bannerClosed)
                {
                    //we have already closed warning banner
                }
                else
                {
                    // show expired/expiring subscription warning
                    show = true;
                }
            }
            else if (2 == licenseStatus)
            {
                // expired state
                show = true;
            }
            else
            {
                // make sure banner is visible next time product is about to be expired, user can close it again.
                if (bannerClosed)
                {
                    // Clearing the persisted flag outside the window means a later expiry window
                    // shows the banner again.
                    setBannerClosed(false);
                }
            }
        }
        return show;
    }

    /** Shows or hides the banner's promotion; the renewal banner has none of its own. */
    public void setPromoVisible(boolean visible)
    {
    }

    /** Whether the banner's rules let it show. */
    public boolean isBannerEnabled()
    {
        // Evaluating the rules also clears the persisted close flag when the license is outside
        // the window.
        return shouldShowBanner();
    }

    protected void updateBannerLevel(RiskLevel level)
    {
        // The only shown use of the level is setRiskLevel; it is called after refreshBanner, which
        // has already set the same level.
        setRiskLevel(level);
    }

    /** Called when the banner comes back to the screen. */
    public void onBannerResume()
    {
    }
}
