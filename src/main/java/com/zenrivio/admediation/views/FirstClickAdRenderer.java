package com.zenrivio.admediation.views;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.facebook.ads.NativeAd;
import com.zenrivio.admediation.AdInfoImpl;
import com.zenrivio.admediation.analytics.FBFirstClickAnalytics;
import com.zenrivio.admediation.analytics.FBFirstClickAnalytics.FBFirstClickAnalyticsAction;
import com.zenrivio.admediation.manager.AdOfferStore;

import java.util.Set;

/**
 * Shows only the icon of a Facebook native ad in the host view. Tapping the icon opens an
 * AdDetailsDialog with the full ad.
 */
public class FirstClickAdRenderer implements View.OnClickListener, AdRenderer {
    private final String tag = FirstClickAdRenderer.class.getSimpleName();
    private Context context;
    private AdOfferStore adStore;
    private View.OnClickListener clickListener;
    private View view;
    private AdInfoImpl offer;
    private NativeAd nativeAd;
    private String placementId;

    /**
     * view must contain the "icon" tag. Every render counts one impression under "FB - First
     * Click".
     */
    private View renderAd(Context context, ViewGroup container, View view, AdInfoImpl offer) {
        final NativeAd nativeAd = (NativeAd) offer.getAdBundle();

        this.nativeAd = nativeAd;

        this.view = view;

        bindIcon();

        adStore.incrementImpressionCount("FB - First Click");

        if(offer.getSourceUrl() != null && !offer.getSourceUrl().isEmpty()) {
            String target = offer.getSourceUrl();
        }

        sendDisplayAnalytics();

        return this.view;
    }

    private void sendClickAnalytics(AdOfferStore store) {
        FBFirstClickAnalytics analytics = createAnalytics(FBFirstClickAnalyticsAction.FB_FIRST_CLICK_AD_CLICKED);

        analytics.setPlacementId(nativeAd.getPlacementId());
        analytics.setReference(String.valueOf(store.getImpressionCount("FB - First Click")));
        store.incrementClickCount("FB - First Click");
        analytics.setPosition(this.placementId);
        analytics.setLabel4Value(String.valueOf(store.getClickCount("FB - First Click")));
        analytics.setViewType(offer.getSourceUrl());
        analytics.trackAction();
    }

    private void sendDisplayAnalytics() {
        FBFirstClickAnalytics analytics = createAnalytics(FBFirstClickAnalyticsAction.FB_FIRST_CLICK_AD_DISPLAYED);

        analytics.setPlacementId(nativeAd.getPlacementId());
        analytics.setPosition(this.placementId);
        analytics.setViewType(offer.getSourceUrl());
        analytics.setReference(String.valueOf(adStore.getImpressionCount("FB - First Click")));
        analytics.trackAction();
    }

    public View getView() { return this.view; }

    @Override
    public View render(Context context, ViewGroup container, View view, AdInfoImpl offer, String position, Set<String> tags) {
        // context, offer and placementId are stored before validation, so a rejected offer still
        // overwrites them. The method returns null unless the offer is loaded, has a placement id
        // and recommended views, has ad type 3, and carries a NativeAd bundle.
        this.context = context;
        this.offer = offer;
        this.placementId = position;

        //return null if there is no offer provided
        if (offer == null || !offer.isAdLoaded() || offer.getPlacementId() == null || offer.getPlacementId().isEmpty() || offer.getRecommendedViews() == null || offer.getRecommendedViews().isEmpty() || offer.getAdType() != 3 || offer.getAdBundle() == null || !hasNativeAd(offer)) {
            return null;
        }

        adStore = createAdStore(context);
        adStore.setDisplayPosition(offer.getPlacementId(), position);
        return renderAd(context, container, view, offer);
    }

    public View findTaggedView(View view, String tag) {
        return view.findViewWithTag(tag);
    }

    public FBFirstClickAnalytics createAnalytics(FBFirstClickAnalyticsAction action) {
        return new FBFirstClickAnalytics(action);
    }

    public AdOfferStore createAdStore(Context context) {
        return new AdOfferStore(context);
    }

    @Override
    public void setClickListener(View.OnClickListener onClickListener) { clickListener = onClickListener; }

    public boolean hasNativeAd(AdInfoImpl offer) {
        return offer.getAdBundle() instanceof NativeAd;
    }

    protected NativeAd getNativeAd() {
        return nativeAd;
    }

    /**
     * Returns false when there is no "icon" tag. Then no click listener is set and the dialog can
     * never open.
     */
    public boolean bindIcon() {
        ImageView icon = (ImageView) findTaggedView(getView(), "icon");
        if (icon == null) {
            return false;
        }

        // The SDK shows the icon once the details dialog registers the ad.

        icon.setOnClickListener(this);
        return true;
    }

    public AdDetailsDialog createDialog() {
        return new AdDetailsDialog(context, android.R.style.Theme_DeviceDefault_Dialog);
    }

    /**
     * The host listener receives the rendered view, not the icon. Each tap creates a new dialog.
     */
    @Override
    public void onClick(View v) {
        if(clickListener != null)
            clickListener.onClick(this.view);
        AdDetailsDialog dialog = createDialog();
        dialog.showAd(offer, placementId);
        sendClickAnalytics(adStore);
    }
}
