/*
 * A banner confirming a successful renewal, whose visibility follows a shared flag in
 * FlagObservable. update shows the banner while the flag is set and hides it otherwise. Once the
 * banner is visible, an auto-close is scheduled that clears the flag after a configured delay. The
 * schedule time is kept in instance state, so only the remaining delay is waited after a restore.
 * The banner can also offer a store-rating link when rating is enabled.
 */
package com.zenrivio.activation.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenrivio.android.collect.UiThread;
import com.zenrivio.product.ProductInfo;
import com.zenrivio.fragment.toolkit.BannerFragment;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManager2;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.resources.ResourceIds;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.utils.CommonPhoneUtils;

import java.util.Observable;
import java.util.Observer;

public class RenewalSucceedBannerFragment extends BannerFragment implements Observer {
    /**
     * Singleton flag shared with other code; clearing it is how this banner closes itself.
     */
    private final FlagObservable renewalState = FlagObservable.getInstance();

    private final int timeoutMillis = 10 * 1000;
    /**
     * Auto-close action: clears the shared flag rather than hiding the view directly.
     */
    private final Runnable closeRunnable = new Runnable() {
        @Override
        public void run() {
            renewalState.setFlag(false);
        }
    };
    /**
     * Milliseconds, computed in onCreate from a config value in seconds: a value of 10 gives
     * 10000.
     */
    private long autoCloseDelay;
    /**
     * System.nanoTime() of the pending auto-close; 0 means none is scheduled.
     */
    private long scheduledAt = 0;

    /**
     * Posted by update onto the UI thread when the banner is already visible.
     */
    private final Runnable autoCloseRunnable = new Runnable() {
        @Override
        public void run() {
            scheduleAutoClose();
        }
    };

    private void reportImpression() {
        ReportManager2 reportManager = new ReportManagerDelegate(getContext());
        if (reportManager.isAvailable2()) {
            Report report = ReportBuilder.create("screen");
            report.putField("feature", "General");
            report.putField("screen", "Payment - Order Complete - Banner");
            report.putField("userInitiated", "");
            report.putField("desired", "true");
            reportManager.report2(report);
        }
    }

    private void scheduleAutoClose() {
        // Posts only when nothing is pending, so repeated calls keep the first schedule and delay.
        if (0 == scheduledAt) {
            scheduledAt = System.nanoTime();
            UiThread.postDelayed(closeRunnable, autoCloseDelay);
        }
    }

    private void cancelAutoClose() {
        UiThread.removeCallbacks(closeRunnable);
        // Resetting to 0 lets the next scheduleAutoClose post again.
        scheduledAt = 0;
    }

    public static boolean isAmazonDevice() {
        return CommonPhoneUtils.isAmazonDevice();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Observer removal here pairs with the addObserver call in onStart.
        this.renewalState.deleteObserver(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle saved) {
        View v = super.onCreateView(inflater, parent, saved);

        setTitle(getString(ResourceIds.StringRes.ws_renewal_succeed_title));
        CharSequence summary = getString(ResourceIds.StringRes.ws_renewal_succeed_summary,
                new Object[]{ProductInfo.getString(getActivity(), "product_name")});
        setSummary(summary);

        // With rating enabled, the rate button opens the store page and closes the banner;
        // otherwise both the rate button and the summary are hidden.
        if (CommonPhoneUtils.isRatingEnabled(getActivity())) {
            v.findViewById(ResourceIds.IdRes.rate).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Activity activity = getActivity();
                    if (activity != null)
                    {
                        activity.startActivity(
                            new Intent(Intent.ACTION_VIEW).
                            setData(Uri.parse(getStoreUrlPrefix() + activity.getPackageName())).
                            setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    }
                    // The banner closes after any click, even when the activity is gone and no
                    // store page opens.
                    onBannerClosed();
                }
            });
        } else {
            v.findViewById(ResourceIds.IdRes.rate).setVisibility(View.GONE);
            v.findViewById(ResourceIds.IdRes.summary).setVisibility(View.GONE);
        }

        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Config seconds are converted to milliseconds for postDelayed.
        autoCloseDelay = ConfigManager.getInstance(getActivity()).getIntegerConfig(ConfigManager.Configuration.ODT_RENEWAL_AUTO_CLOSE_TIME)
                * 1000;
    }

    /**
     * return the prefix of the url to launch app store(to rate our app).
     *
     * @return market url for google stores but amazon store url for amazon
     *         store.
     */
    public String getStoreUrlPrefix() {
        // Amazon devices or Amazon builds get the amzn scheme, all others the market scheme; the
        // package name is appended by the caller.
        return isAmazonDevice() || CommonPhoneUtils.isAmazonBuild(getActivity()) ? "amzn://apps/android?p="
                : "market://details?id=";
    }

    @Override
    protected void onBannerClosed() {
        // Closing does not call super; it only clears the shared flag.
        this.renewalState.setFlag(false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        layoutResId = ResourceIds.LayoutRes.renewal_succeed_banner;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saves the nanosecond timestamp so a restored instance can work out how much of the delay
        // is left.
        outState.putLong("mfe:renewal:timestamp", scheduledAt);
    }

    @Override
    protected void onVisibilityChanged(int visibility) {
        super.onVisibilityChanged(visibility);

        if (visibility == View.VISIBLE) {
            // Each time the banner becomes visible an impression is reported; the auto-close is
            // posted only if none is pending.
            scheduleAutoClose();
            reportImpression();
        } else {
            cancelAutoClose();
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        if (null != savedInstanceState) {
            scheduledAt = savedInstanceState.getLong("mfe:renewal:timestamp");
            // Example: a delay of 10000 ms, 4 s already elapsed, gives 6000 ms left; an overdue
            // close is clamped to 0 and runs at once.
            if (0 != scheduledAt) {
                // remaining delay in milliseconds; the timestamp is in nanoseconds
                long delayRemaining = autoCloseDelay - (System.nanoTime() - scheduledAt)
                        / 1000000L;
                if (delayRemaining < 0) {
                    delayRemaining = 0;
                }
                UiThread.postDelayed(closeRunnable, delayRemaining);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Observes from start onward and syncs immediately with the current flag.
        this.renewalState.addObserver(this);
        update(null, null);
    }

    @Override
    public void onStop() {
        // Only when the activity is finishing: the flag is cleared if the banner is on screen, so
        // it does not return later.
        if (getActivity().isFinishing()) {
            // clear the flag when the activity finishes while the banner is visible
            if (getView().getVisibility() == View.VISIBLE) {
                this.renewalState.setFlag(false);
            }
        }
        // Any pending close is dropped when stopped; the banner becoming visible again schedules a
        // new one.
        cancelAutoClose();
        super.onStop();
    }

    @Override
    public void update(Observable observable, Object data) {
        Activity activity = getActivity();
        if (activity != null) {
            // The flag alone decides visibility.
            boolean updatedVisibility = this.renewalState.isFlag();

            // Update only when visibility changes
            if (updatedVisibility == isHidden())
                setBannerHidden(!updatedVisibility);
            else if (updatedVisibility)
                activity.runOnUiThread(autoCloseRunnable);
        }
    }
}
