/*
 * Binds a loaded native ad from the com.facebook.ads SDK into a caller-supplied layout whose child
 * views are found by tag, and reports its impressions and clicks. render stores the context, ad,
 * position and allowed tags, repeats the ad checks and records the display position. bindNativeAd
 * then fills the tagged views and registers the collected clickable views with the SDK. The
 * renderer registers itself as the ad's listener, so later SDK callbacks read the fields set
 * during render. A static map shared by all instances stops a second impression report for the
 * same ad object on a placement.
 */
package com.zenrivio.admediation.views;

import android.content.Context;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.ads.AdChoicesView;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.zenrivio.admediation.AdInfoImpl;
import com.zenrivio.admediation.analytics.PointproductAnalytics;
import com.zenrivio.admediation.analytics.fbrevenue.FbAdRevenueTracker;
import com.zenrivio.admediation.manager.AdOfferStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class FacebookNativeRenderer implements com.facebook.ads.NativeAdListener, AdRenderer {
    private final String tag = FacebookNativeRenderer.class.getSimpleName();
    /**
     * Null lets every tag become clickable; otherwise only views whose tag is in the set are
     * added.
     */
    private Set<String> allowedTags;
    private View.OnClickListener clickListener;
    private AdInfoImpl adContent;
    private Context context;
    private View adView;
    private NativeAd nativeAd;
    /**
     * Collects views in bind order and is handed to registerViewForInteraction. It is not cleared
     * between render calls; the factory builds a new renderer for each render.
     */
    private List<View> clickableViews = new ArrayList<>();
    private ViewGroup parentView;
    private String placement;
    /**
     * Created by the first getAdManager call. onLoggingImpression reads this field directly, so it
     * relies on render having called getAdManager first.
     */
    private AdOfferStore adManager;

    /**
     * Converts using the screen's horizontal dpi over the 160 baseline: with xdpi 320, 100 dp
     * gives round(100 × 2.0) = 200 px. Needs the context that render stores.
     */
    private int dpToPx(int dp) {
        DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
        int px = Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
        return px;
    }

    /**
     * Set only by bindIcon and passed as the icon argument to registerViewForInteraction; stays
     * null when the layout has no view tagged icon.
     */
    private ImageView iconView;

    /**
     * Maps our placement id to the last SDK ad whose impression was reported. It is shared by
     * every renderer, and entries are replaced here but not removed.
     */
    public static HashMap<String,com.facebook.ads.Ad> loadedAds = new HashMap<>();

    /**
     * Title, call-to-action and AdChoices are required: if one is missing, the method returns null
     * before the impression count is raised or any view is registered. Views filled before that
     * failure keep their new content. Icon, body and cover are optional, and their results are
     * ignored.
     */
    public View bindNativeAd(Context context,ViewGroup parent, View convertView, AdInfoImpl ad) {

        this.parentView = parent;
        this.nativeAd = (NativeAd) ad.getAdBundle();

        // Makes this renderer receive onLoggingImpression and onAdClicked for this ad, which is
        // why those callbacks can use adContent and context.
        getNativeAd().setAdListener(this);
        this.adView = convertView;



        if(!bindTitle()) return null;

        if(!bindCallToAction()) return null;

        bindIcon();
        bindBody();
        if(!bindAdChoices()) return null;
        bindCoverImage();

        getAdManager(context).incrementImpressionCount(ad.getOfferId());



        // Runs last so the clickable list already holds every view the bind steps added.
        registerClickableViews();
        return getAdView();
    }

    /**
     * The fields are assigned before validation, so even a rejected call replaces the stored ad,
     * context and position. Only type 3 passes here, so a type 5 ad that the factory routes to
     * this renderer yields null.
     */
    @Override
    public View render(Context context, ViewGroup parent, View convertView, AdInfoImpl ad, String displayPosition,Set<String> allowedTags) {

        this.context = context;
        this.adContent = ad;
        this.placement = displayPosition;
        this.allowedTags = allowedTags;

        if(ad == null || !ad.isAdLoaded()) return null;

        if(ad.getPlacementId() == null || ad.getPlacementId().isEmpty()) return null;

        if(ad.getRecommendedViews() == null || ad.getRecommendedViews().isEmpty()) return null;

        if(ad.getAdType() != 3) return null;

        if(ad.getAdBundle() == null) return null;

        if(!isNativeAd(ad)) return null;

        AdOfferStore manager =  getAdManager(context);
        // Stored per placement so trackClicked can later report the position where the ad was
        // shown.
        manager.setDisplayPosition(ad.getPlacementId(),displayPosition);

        // get the view from the involved ad type

        return bindNativeAd(context, parent, convertView, ad);
    }

    @Override
    public void onAdLoaded(com.facebook.ads.Ad ad) {

    }

    public View findTaggedView(View convertView,String tagId){
        return convertView.findViewWithTag(tagId);
    }

    //new Analytics object ...
    public PointproductAnalytics newAnalytics(PointproductAnalytics.PointProductActions action){
        return new PointproductAnalytics(action);
    }

    public AdOfferStore getAdManager(Context context) {
        if(adManager == null){
            adManager = new AdOfferStore(context);
        }
        return adManager;
    }

    @Override
    public void onError(com.facebook.ads.Ad ad, com.facebook.ads.AdError error) {

    }

    /**
     * The caller's listener gets the bound root view. The 'facebook' click counter is raised
     * before trackClicked reads it, so the reported count includes this click.
     */
    @Override
    public void onAdClicked(com.facebook.ads.Ad ad) {

        if(clickListener != null) {
            clickListener.onClick(getAdView());
        }

        AdOfferStore manager = getAdManager(context);
        manager.incrementClickCount("facebook");
        trackClicked(manager);
    }

    @Override
    public void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * Keeps the tablet cover's measured height and sets the width from the image's aspect ratio.
     * Both image sides pass through dpToPx, so the ratio holds up to rounding. Example: a 100×50
     * image in a view measured 300 px tall gets width 300/50 × 100 = 600 and height ceil(300) − 1
     * = 299.
     */
    public void sizeTabletCover(NativeAd ad,View root) {
        NativeAd.Image image = ad.getAdCoverImage();

        int ih = image.getHeight();
        int iw = image.getWidth();

        //convert the image height and width to pixels

        int imageHeightInPixels = dpToPx(ih);
        int imageWidthInPixels = dpToPx(iw);

        int newHeight = findTaggedView(root ,"cover_image_tablet").getMeasuredHeight();
        int newWidth = root.getMeasuredWidth();

        double newHeight2 =  (double) newHeight;

        double newWidth2 =0;

        newWidth2 = (newHeight2/imageHeightInPixels) * imageWidthInPixels;

        MediaView media = (MediaView) findTaggedView(getAdView(),"cover_image_tablet");

        if(null != media) {
            media.getLayoutParams().width = (int) Math.floor(newWidth2);
            media.getLayoutParams().height = (int) Math.ceil(newHeight2)-1;
        }


    }


    /**
     * Fills the root's measured width and derives the height from the image's aspect ratio.
     * Example: root width 720 and a 1200×628 image give 720/1200 × 628 = 376.8, which ceils to
     * 377, minus one gives 376. Casting to double before dividing keeps the fraction.
     */
    public void sizeCoverImage(NativeAd ad, View root) {

        NativeAd.Image image = ad.getAdCoverImage();

        //Image height and image widths as provided by the network

        int ih = image.getHeight();
        int iw = image.getWidth();

        //convert the image height and width to pixels

        int imageHeightInPixels = dpToPx(ih);
        int imageWidthInPixels = dpToPx(iw);

        int newHeight = root.getMeasuredHeight();
        int newWidth = root.getMeasuredWidth();

        double newHeight2 =  (double) newWidth/imageWidthInPixels * imageHeightInPixels;

        MediaView media = (MediaView) findTaggedView(getAdView(),"cover_image");

        if(null != media) {
            media.getLayoutParams().width = (int) Math.floor(newWidth);
            media.getLayoutParams().height = (int) Math.ceil(newHeight2)-1;
        }

    }

    /**
     * The listener removes itself on its first call, so sizing runs once, when measured sizes
     * first exist; returning true lets that frame draw. A tablet cover takes precedence over the
     * plain cover tag.
     */
    public void awaitLayoutThenSize(final NativeAd ad,final View root) {
        // size the cover images once the layout is measured, before the first draw
        final ViewTreeObserver.OnPreDrawListener preDrawListener = new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {

                root.getViewTreeObserver().removeOnPreDrawListener(this);

                if(findTaggedView(getAdView(), "cover_image_tablet") != null) {
                    sizeTabletCover(ad, root);
                } else if (findTaggedView(getAdView(),"cover_image") != null){
                    sizeCoverImage(ad, root);
                }
                return true;
            }
        };
        root.getViewTreeObserver().addOnPreDrawListener(preDrawListener);
    }

    /**
     * Only the tag argument is checked against allowedTags; the view is added whatever its own tag
     * is.
     */
    public void addClickableView (String tag, View view) {
        if(getAllowedTags() == null || getAllowedTags().contains(tag)) {
            getClickableViews().add(view);
        }
    }

    /**
     * Sends the store's display count as the column and this offer's impression count as the row.
     * Reads the adManager field, not getAdManager.
     */
    public void trackDisplayed(AdOfferStore adManager) {
        PointproductAnalytics analytics = newDisplayedAnalytics();

        analytics.setPlacementId(adContent.getPlacementId());
            analytics.setLayout(adContent.getLayout());

            analytics.setDisplayPosition(placement);
            analytics.setViewType("Point Product");
        analytics.setNetwork("Facebook");
        analytics.setOffer(adContent.getOfferId());
        analytics.setColumnIndex(adManager.getAdDisplayCount());

        int impression = adManager.getImpressionCount(adContent.getOfferId());
            analytics.setRowIndex(impression);

            analytics.trackAction();
    }

    @Override
    public void onLoggingImpression(com.facebook.ads.Ad ad) {

        // Compares by reference: the same SDK ad object logging again for this placement is
        // skipped. A different ad object replaces the entry and is reported.
        if(loadedAds.get(adContent.getPlacementId()) == null || loadedAds.get(adContent.getPlacementId()) != ad) {

            loadedAds.put(adContent.getPlacementId(), ad);
            new FbAdRevenueTracker().reportAdImpression(context, adContent.getPlacementId(), ad.getPlacementId());

            trackDisplayed(adManager);

        }
    }

    protected NativeAd getNativeAd() {
        return nativeAd;
    }

    public Set<String> getAllowedTags() {
        return allowedTags;
    }

    public boolean bindTitle() {
        TextView titleView = (TextView) findTaggedView(getAdView(),"title");
        if(titleView == null) return false;

        titleView.setText(getNativeAd().getAdvertiserName());
        addClickableView("title", titleView);
        return true;
    }

    public boolean bindCallToAction() {
        View callToActionView = findTaggedView(getAdView(),"call_to_action");
        if (callToActionView == null) return false;


        // Unlike the title and body, the call-to-action view is type-checked, so a non-text view
        // fails the bind instead of causing a ClassCastException.
        if (!(callToActionView instanceof TextView)) return false;

        ((TextView) callToActionView).setText(getNativeAd().getAdCallToAction());
        addClickableView("call_to_action", callToActionView);

        return true;
    }



    public boolean bindIcon() {
        ImageView iconView = (ImageView) findTaggedView(getAdView(),"icon");
        if(iconView == null) return false;

        this.iconView = iconView;
        addClickableView("icon", iconView);
        return true;
    }

    /**
     * Text over 72 characters is cut to 72, then back to its last space, and '...' is added.
     * Example: if that space is at index 65, the result is 65 characters plus the ellipsis. With
     * no space in the first 72 characters, the text stays at 72 with no ellipsis. An empty body
     * leaves the view's text unchanged but still makes the view clickable.
     */
    public boolean bindBody() {
        TextView bodyTextView = (TextView) findTaggedView(getAdView(),"body");
        if(bodyTextView == null) return false;
        String bodyText = getNativeAd().getAdBodyText();
        if (!TextUtils.isEmpty(bodyText)) {
            if (bodyText.length() > 72) {
                bodyText = bodyText.substring(0, 72);
                if (bodyText.contains(" ")) {
                    bodyText = bodyText.substring(0, bodyText.lastIndexOf(" ")) + "...";
                }
            }
            bodyTextView.setText(bodyText);
        }
        addClickableView("body", bodyTextView);
        return true;
    }

    public boolean bindAdChoices() {
        View adChoicesView = findTaggedView(getAdView(),"ad_choices");
        if(adChoicesView == null || !(adChoicesView instanceof LinearLayout)) return false;

        // The container is emptied first so a reused layout holds only this ad's AdChoices view.
        AdChoicesView adChoices =
                new AdChoicesView(getContext(), getNativeAd(), true);
        ((LinearLayout)adChoicesView).removeAllViews();
        ((LinearLayout)adChoicesView).addView(adChoices);

        return true;
    }

    /**
     * Looks for cover_image, then cover_image_tablet. An ImageView is accepted without content,
     * and a MediaView gets deferred sizing. Any other view type returns false and is not made
     * clickable.
     */
    public boolean bindCoverImage() {
        // only supporting image, or media view with sizing workaround atm
        View imageView = findTaggedView(getAdView(),"cover_image");
        if(imageView == null) {
            imageView = findTaggedView(getAdView(),"cover_image_tablet");
            if(imageView == null) return false;
        }


        if(imageView instanceof ImageView) {
            // The SDK shows cover images only in a MediaView.
        } else if (imageView instanceof  MediaView) {
            // the media view is sized as soon as we are able to get the layout size
            awaitLayoutThenSize(getNativeAd(), getAdView());
        } else {
            return false;
        }
        // Either cover tag in allowedTags admits the view, whichever tag it was found under.
        if(getAllowedTags() == null || getAllowedTags().contains("cover_image") ||
                getAllowedTags().contains("cover_image_tablet")){
            getClickableViews().add(imageView);
        }
        return true;
    }

    public Context getContext() {
        return context;
    }

    public List<View> getClickableViews() {
        return clickableViews;
    }

    public View getAdView() {
        return adView;
    }

    public PointproductAnalytics newDisplayedAnalytics(){

        return new PointproductAnalytics(PointproductAnalytics.PointProductActions.AD_DISPLAYED);
    }

    /**
     * Click and impression counts here are read under the key 'facebook', and the offer is sent as
     * an empty string; adValue is the store's total ad click count.
     */
    public void trackClicked(AdOfferStore adManager) {

        PointproductAnalytics analytics = newAnalytics(PointproductAnalytics.PointProductActions.AD_CLICKED);

        analytics.setPlacementId(adContent.getPlacementId());
        analytics.setDisplayPosition(adManager.getDisplayPosition(adContent.getPlacementId()));

        analytics.setNetwork("Facebook");
        analytics.setOffer("");

        int countClicks = adManager.getClickCount("facebook");

        analytics.setExtraIndex(countClicks);
        analytics.setColumnIndex(adManager.getAdDisplayCount());
        analytics.setRowIndex(adManager.getImpressionCount("facebook"));
        analytics.setAdValue(adManager.getAdClickCount());

        analytics.trackAction();
    }


        public boolean isNativeAd(AdInfoImpl ad) {
        return ad.getAdBundle() instanceof NativeAd;
    }

    /**
     * Registers nothing when no view was collected. The cover is passed as the media view only if
     * it is a MediaView; an ImageView cover is still clickable through the list.
     */
    public void registerClickableViews() {
        if(!getClickableViews().isEmpty()) {
            View cover = findTaggedView(getAdView(), "cover_image");
            if (cover == null) {
                cover = findTaggedView(getAdView(), "cover_image_tablet");
            }
            getNativeAd().registerViewForInteraction(getAdView(),
                    cover instanceof MediaView ? (MediaView) cover : null, iconView, clickableViews);
        }
    }

    @Override
    public void onMediaDownloaded(com.facebook.ads.Ad ad) {
    }
}
