/*
 * A quick-tour banner that cannot be dismissed. It shows while an unfinished tour still applies
 * and forced registration is off, and the parent's priority and a shared show request decide
 * whether it may appear. Visibility is recomputed in updateBannerVisibility. That runs on resume,
 * and on the UI thread whenever ActiveStateTracker notifies licenseObserver or the license
 * changes. The observer and the show request are held only between onResume and onPause. Tapping
 * the action opens either the MLS tour, which needs a network, or the plain quick tour, depending
 * on configuration.
 */
package com.zenrivio.activation.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.app.ToastFactory;
import com.zenrivio.fragment.toolkit.BannerFragment;
import com.zenrivio.fragment.toolkit.PrioritizedFragment;
import com.zenrivio.license.Component;
import com.zenrivio.registration.storage.RegPolicyManager;
import com.zenrivio.resources.ResourceIds;
import com.zenrivio.riskrating.RiskLevel;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.StateManager;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.QuaveVexIntents;

import java.util.Observable;
import java.util.Observer;

public class QuickTourBannerFragment extends BannerFragment implements Component
{
    /**
     * Shared by the tracker observer and onLicenseChanged, so every re-evaluation of visibility
     * goes through runOnUiThread, whatever thread raised the change.
     */
    private final Runnable updateRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            updateBannerVisibility();
        }
    };
    
    /**
     * Registered with ActiveStateTracker only while the fragment is resumed. A notification that
     * arrives after the fragment has detached (getActivity() null) is ignored.
     */
    private final Observer licenseObserver = new Observer()
    {

        @Override
        public void update(Observable observable, Object data)
        {
            Activity activity = getActivity();
            if (activity != null)
            {
                activity.runOnUiThread(updateRunnable);
            }
        }
    };

    @Override
    public void onLicenseChanged()
    {
        // When getActivity() is null the fragment is not attached, so the change is skipped and
        // the next onResume recomputes visibility.
        Activity activity = getActivity();
        if (activity != null)
        {
            activity.runOnUiThread(updateRunnable);
        }
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
        // The observer is attached before the first evaluation, so a tracker change from this
        // point on triggers another pass; onPause undoes this.
        ActiveStateTracker.getInstance().addObserver(licenseObserver);
        updateBannerVisibility();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle saved)
    {
        View v = super.onCreateView(inflater, parent, saved);
        Log2.debug("QuickTourBannerFragment", "onCreateView");
        // With the close button hidden and the summary cleared, the banner shows only its title,
        // and dismissible=false set in onAttach keeps the user from closing it.
        setRiskLevel(RiskLevel.Upsell);
        closeButton.setVisibility(View.GONE);
        setSummary((CharSequence)null);
        return v;
    }

    @Override
    public boolean onActionSelected()
    {
        // getActivity() must be non-null here, since this runs on a user action while the fragment
        // is attached.
        Context appContext = getActivity().getApplicationContext();
        
        if (ConfigManager.getInstance(appContext).shouldShowMlsQuickTour())
        {
            // The MLS tour is launched only with a network; without one the user gets a short
            // timeout toast and nothing starts.
            if (CommonPhoneUtils.isNetworkAvailable(getActivity()))
            {
                Intent i = QuaveVexIntents.SHOW_MLS_QUICKTOUR.createIntent(appContext);
                // Each launcher in these files passes its own value for this extra: 3 from this
                // banner, 2 from the menu, 1 from the startup task.
                i.putExtra("INTENT_EXTRA_MLS_TOUR", 3);
                i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(i);
            }
            else
            {
                ToastFactory.createWithText(getActivity(), getString(ResourceIds.StringRes.ws_activation_error_timeout), Toast.LENGTH_SHORT).show();
            }
        }
        else
        {
            Intent i = QuaveVexIntents.SHOW_QUICKTOUR.createIntent(appContext);
            startActivity(i);
        }

        // Reports the action as handled in every branch, including the no-network toast.
        return true;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Removing the observer and cancelling the request together means a paused banner keeps no
        // claim on being shown; onResume requests again.
        ActiveStateTracker.getInstance().removeObserver(licenseObserver);
        ActiveStateTracker.getInstance().cancelRequest();
    }
    
    /**
     * Decides from config, tour state, welcome and forced-registration flags whether the tour
     * banner should be visible, then changes the hidden state only if it differs.
     */
    private void updateBannerVisibility()
    {
        Activity activity = getActivity();
        
        if (activity != null)
        {
        
            boolean updatedVisibility = false;
            boolean shouldShowMlsQuickTour = ConfigManager.getInstance(activity).shouldShowMlsQuickTour();
            boolean isMlsQuickTourComplete = StateManager.getInstance(activity).isMlsQuickTourComplete();
            boolean isWelcomeShown = RegPolicyManager.getInstance(activity).isShowedWelcomeScreen();
            boolean isForceReg = ConfigManager.getInstance(activity).getBooleanConfig(ConfigManager.Configuration.FORCE_REGISTRATION);        
            // Example: MLS tour enabled, tour not complete, force-registration off gives show; MLS
            // disabled, welcome already shown gives hide; force-registration on always gives hide.
            if (   (shouldShowMlsQuickTour && !isMlsQuickTourComplete && !isForceReg)
                || (!shouldShowMlsQuickTour && !isWelcomeShown && !isForceReg))
            {
                ActiveStateTracker.getInstance().requestShow();
                // If the parent is not a PrioritizedFragment, updatedVisibility stays false and
                // the banner is hidden even when the conditions above hold.
                Object fragment = getParentFragment();
                if (fragment instanceof PrioritizedFragment)
                {
                    int priority = ((PrioritizedFragment) fragment).getPriority();
                    // Example: parent priority 0 and banner hidden gives 1, so it shows; parent
                    // priority 1 and hidden gives 2, so it stays hidden while a request is
                    // pending.
                    if (isHidden())
                    {
                        priority += 1;
                    }

                    // While a show request is pending, the banner shows only if the priority (plus
                    // one when isHidden() is true) is exactly 1.
                    if ((1 != priority) && (ActiveStateTracker.getInstance().isRequestPending()))
                    {
                        updatedVisibility = false;
                    }
                    else
                    {
                        updatedVisibility = true;
                    }
                }
            }
            
            if (Log2.isLoggable("QuickTourBannerFragment", Log.DEBUG))
            {
                Log2.debug("QuickTourBannerFragment", "should show mls quick tour: " + shouldShowMlsQuickTour);
                Log2.debug("QuickTourBannerFragment", "mls quick tour complete: " + isMlsQuickTourComplete);
                Log2.debug("QuickTourBannerFragment", "already show welcome: " + isWelcomeShown);
                Log2.debug("QuickTourBannerFragment", "force reg: " + isForceReg);
            }
            // Update only when visibility changes
            if (updatedVisibility == isHidden())
                setBannerHidden(!updatedVisibility);
        }
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        
        // Set in onAttach, which runs before onCreateView in the fragment lifecycle, so these
        // values are in place when the view is built.
        title = context.getText(ResourceIds.StringRes.qt_banner_text);      // Quick tour
        layoutResId = ResourceIds.LayoutRes.quicktour_banner;
        dismissible = false;
        
    }
}
