/*
 * Shows a widget ad inside the assistant icon view when the ad config allows it and the status is
 * Safe, and hides the view otherwise. show inflates the layout into this view, and
 * onLicenseChanged triggers loadWidgetAd. The AdMediator callbacks then drive showAdView,
 * rendering and hideAdView. adView starts as this view, because inflating into a root returns that
 * root, and it is replaced by the rendered ad view when rendering succeeds.
 */
package com.zenrivio.assistant.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenrivio.admediation.Ad;
import com.zenrivio.admediation.AdError;
import com.zenrivio.admediation.AdInfoImpl;
import com.zenrivio.admediation.AdMediator;
import com.zenrivio.admediation.views.AdRenderer;
import com.zenrivio.admediation.views.AdViewFactory;
import com.zenrivio.ads.AdLoader;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.component.MonetizationAdsConfig;
import com.zenrivio.floatingwindow.AssistantIconView;
import com.zenrivio.floatingwindow.StatusManager;
import com.zenrivio.resources.ResourceIds;
import com.zenrivio.widget.RelativeLayout;

public class MonetizationAdAssistantView extends AssistantIconView implements AdMediator.AdListener {
    private static final String logTag = MonetizationAdAssistantView.class.getSimpleName();
    protected int layoutResId;
    /**
     * Null until show runs. showAdView and hideAdView dereference it, so show must come before any
     * ad callback.
     */
    private View adView;

    public MonetizationAdAssistantView(Context context) {
        this(context, null);
    }

    public MonetizationAdAssistantView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * initLayoutResource is overridable and runs here during construction, so a subclass override
     * sees its own fields still uninitialized.
     */
    public MonetizationAdAssistantView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initLayoutResource();
    }

    /**
     * Looks for the remove-ads view among the children of adView's parent, and toggles it only
     * when it is of the expected remove-ads view type.
     */
    private void updateRemoveAdsView(boolean visible) {
        if (adView != null) {
            View removeAdView = ((ViewGroup) adView.getParent()).findViewById(ResourceIds.IdRes.removeadsview);

            if (removeAdView instanceof WidgetRemoveFacebookBrandAdsView) {
                ((WidgetRemoveFacebookBrandAdsView) removeAdView).makeViewVisible(visible);
            }
        }
    }

    /**
     * A cached ad is rendered at once if takeAd returns one. Five more are then requested for the
     * same placement whether or not one was cached.
     */
    private void loadWidgetAd() {
        if (MonetizationAdsConfig.WIDGET_TWO_CLICK.isDisplayed(getContext())
                && StatusManager.getInstance(getContext()).getStatus() == StatusManager.Status.Safe) {
            Ad ad = AdLoader.getInstance().takeAd(getContext(),
                    getContext().getString(ResourceIds.StringRes.ad_placement_id_widget));
            if (ad != null) {
                onAdLoaded(ad);
            }
            AdLoader.getInstance().loadAds(getContext(),
                    getContext().getString(ResourceIds.StringRes.ad_placement_id_widget), 5);
        } else {
            this.setVisibility(View.GONE);
            updateRemoveAdsView(false);
        }
    }

    /**
     * Posting to adView's queue moves the change onto the UI thread. The runnable reads the adView
     * field when it runs, so it acts on whichever view the field holds at that moment.
     */
    private void showAdView() {
        adView.post(new Runnable() {
            @Override
            public void run() {
                adView.setVisibility(View.VISIBLE);
                requestRelayout();
                refreshParentRow();
            }
        });
    }

    private void hideAdView() {
        adView.post(new Runnable() {
            @Override
            public void run() {
                adView.setVisibility(View.GONE);
                updateRemoveAdsView(false);
                requestRelayout();
                refreshParentRow();
            }
        });
    }

    @Override
    public void show() {
        adView = LayoutInflater.from(getContext()).inflate(layoutResId, this);
        super.show();
    }

    @Override
    public void onAdLoaded(Ad ad) {
        showAdView();
        if (Log2.isLoggable(logTag, Log.DEBUG)) {
            Log2.debug(logTag, "Ad-Widget- VIEW" + ad.toString());
        }
        // The ad is rendered into monetization_root_view, and a click on it hides the assistant
        // view.
        RelativeLayout parent = (RelativeLayout) adView.findViewById(ResourceIds.IdRes.monetization_root_view);

        AdRenderer adRenderer = new AdViewFactory();
        adRenderer.setClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyViewHidden();
            }
        });
        View retView = adRenderer.render(getContext(), parent, adView, (AdInfoImpl) ad, "1", null);

        // Success replaces adView with the rendered view and shows the remove-ads control. A null
        // result hides the ad instead.
        if (retView != null) {
            adView = retView;
            updateRemoveAdsView(true);
        } else {
            hideAdView();
            if (Log2.isLoggable(logTag, Log.DEBUG)) {
                Log2.debug(logTag, "Ad-Widget- NO VIEW");
            }
        }
    }

    @Override
    public void onAdFailed(String pid, AdError error) {
        if (Log2.isLoggable(logTag, Log.ERROR)) {
            Log2.error(logTag, "Ad-Widget" + error.getErrorMessage());
        }
        hideAdView();
    }

    @Override
    public void hide() {
        super.hide();
    }

    protected void initLayoutResource() {
        layoutResId = ResourceIds.LayoutRes.assistant_monetization_view;
    }

    @Override
    public void onLicenseChanged() {
        loadWidgetAd();
        super.onLicenseChanged();
    }
}
