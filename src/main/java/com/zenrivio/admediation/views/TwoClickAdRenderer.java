package com.zenrivio.admediation.views;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenrivio.admediation.AdInfoImpl;
import com.zenrivio.admediation.R;
import com.zenrivio.admediation.activities.DiscoveryPageActivity;
import com.zenrivio.admediation.analytics.TwoclickAdAnalytics;
import com.zenrivio.admediation.analytics.TwoclickAdAnalytics.TwoclickAdAnalyticsAction;
import com.zenrivio.admediation.imageloader.OfferStorage;
import com.zenrivio.admediation.manager.AdOfferStore;
import com.zenrivio.admediation.views.animation.IconBounceAnimator;
import com.zenrivio.admediation.views.animation.IconFrameAnimator;
import com.zenrivio.android.collect.TaskExecutor;
import com.zenrivio.android.collect.UiThread;
import com.zenrivio.android.diagnostics.Log2;

import java.util.ArrayList;
import java.util.Set;

/**
 * The host view shows a title and an animated or static icon. A tap opens DiscoveryPageActivity
 * with the discover URL and the category.
 */
public class TwoClickAdRenderer implements View.OnClickListener, AdRenderer {

    private final String tag = TwoClickAdRenderer.class.getSimpleName();
    private Context context;
    private String iconName = null;
    private String adId;
    private String adKey;
    private String source;

    private String analyticsName;
    private String categoryName;
    private String discoverUrl;

    private AdInfoImpl offer;

    private ArrayList<String> animationFrames;
    private AdOfferStore adStore;
    private OfferStorage templateResolver;
    private View.OnClickListener clickListener;

    private View rootView = null;

    /**
     * animationType must not be null. "drawable" keeps its frames in the field, "bounce" keeps
     * them in a local, and any other value starts nothing. iconName is set only once the posted
     * runnable runs on the UI thread.
     */
    private void startIconAnimation(final AdInfoImpl adInfo, final View container, String animationType) {
        if (animationType.equals("drawable")){
            animationFrames = getTemplateResolver(context).getDiscoverIcons(context, adInfo.getOfferId(), categoryName);
            UiThread.post(new Runnable() {
                @Override
                public void run() {
                    if (animationFrames.size() > 0) {
                        iconName = animationFrames.get(0);
                        IconFrameAnimator iconAnimator = new IconFrameAnimator(context);
                        iconAnimator.playFrames(adInfo, container, animationFrames);
                    }
                }
            });
        } else if (animationType.equals("bounce")) {
            final ArrayList<String> animationFrames = getTemplateResolver(context).getDiscoverIcons(context, adInfo.getOfferId(), categoryName);
            UiThread.post(new Runnable() {
                @Override
                public void run() {
                    if (animationFrames.size() > 0) {
                        iconName = animationFrames.get(0);
                        IconBounceAnimator iconAnimator = new IconBounceAnimator(context);
                        iconAnimator.setRemainingBounces(3);
                        iconAnimator.showIcon(adInfo, container, iconName);
                    }
                }
            });
        }
    }

    /**
     * productTag gets the icon name without its extension, displayPosition the source,
     * productVariant the analytics name, and productName the impression count.
     */
    private void sendDisplayAnalytics(String text, String hexCole, String label3, AdOfferStore store) {
        String hexColor = hexCole;
        TwoclickAdAnalytics analytics = new TwoclickAdAnalytics(TwoclickAdAnalyticsAction.TWOCLICK_AD_DISPLAYED);

        analytics.setPlacementId(adId);
        analytics.setProductTag(hexColor);
        analytics.setDisplayPosition(label3);
        analytics.setProductVariant(text);
        analytics.setProductName(store.getImpressionCount(adKey).toString());
        analytics.trackAction();
    }

    private void sendClickAnalytics(String analyticsName, String label2, String label3, AdOfferStore store) {
        String text = analyticsName;
        String hexColor = label2;

        TwoclickAdAnalytics analytics = new TwoclickAdAnalytics(TwoclickAdAnalyticsAction.TWOCLICK_AD_CLICKED);

        analytics.setPlacementId(adId);
        analytics.setProductTag(hexColor);
        analytics.setDisplayPosition(label3);
        analytics.setProductVariant(text);
        analytics.setClickDetail(store.getClickCount(adKey).toString());
        analytics.setProductName(store.getImpressionCount(adKey).toString());
        analytics.trackAction();
    }

    /**
     * Only context is null-checked, so offer must be non-null. source is set before recordOffer
     * reads it. categoryName is read before bindAd because bindTitle and bindIcon use it.
     */
    @Override
    public View render(Context context, ViewGroup container, View view, AdInfoImpl offer, String position, Set<String> tags) {
        if (context == null)
            return null;
        this.context = context;
        this.adId = offer.getPlacementId();
        this.source = position;
        this.adKey = offer.getOfferId();
        this.offer = offer;
        categoryName = getTemplateResolver(context).readCachedOffer();
        recordOffer(context, offer);
        return bindAd(view, offer);
    }

    /**
     * bindTitle sets analyticsName and discoverUrl, which the click handler needs. Display
     * analytics run on a background executor, so iconName may still be null there, which leaves
     * the color empty.
     */
    public View bindAd(View view, AdInfoImpl offer) {
        final AdOfferStore store = getAdStore(context);

        bindTitle(view, offer);
        bindIcon(view, offer);

        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                store.recordImpression(adKey + "_impression_count");
                String hexColor = "";
                if (getIconName() != null) {
                    try {
                        // Drops the extension, so "abc.png" becomes "abc". A name without "."
                        // makes lastIndexOf return -1, and the resulting exception keeps the whole
                        // name.
                        hexColor = getIconName().substring(0, getIconName().lastIndexOf("."));
                    } catch (StringIndexOutOfBoundsException e) {
                        hexColor = getIconName();
                    }
                }
                sendDisplayAnalytics(analyticsName, hexColor, source, store);
            }
        });

        // Replaces any click listener already on the view. The click is recorded before analytics,
        // so the reported count includes this click.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                store.recordClick(adKey);
                String iconHexColor = "";
                if (iconName != null) {
                    try {
                        iconHexColor = iconName.substring(0, iconName.lastIndexOf("."));
                    } catch (StringIndexOutOfBoundsException e) {
                        iconHexColor = iconName;
                    }
                }
                sendClickAnalytics(analyticsName, iconHexColor, source, store);
                openDiscoveryPage(discoverUrl);

                if (clickListener != null) {
                    clickListener.onClick(v);
                }
            }
        });
        return view;
    }

    public View findTaggedView(String tag, View view) {
        return view.findViewWithTag(tag);
    }

    public AdOfferStore getAdStore(Context context) {
        if (adStore == null) {
            adStore = new AdOfferStore(context);
        }
        return adStore;
    }

    public String getIconName() {
        return iconName;
    }

    public void recordOffer(Context context, AdInfoImpl offer) {
        getAdStore(context).setDisplayPosition(offer.getPlacementId(), this.source);
    }

    @Override
    public void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }


    /**
     * FLAG_ACTIVITY_NEW_TASK is needed when the context is not an Activity.
     */
    protected void openDiscoveryPage(String pageUrl) {

        Intent discoverInfoIntent = new Intent(getContext(), DiscoveryPageActivity.class);
        discoverInfoIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        discoverInfoIntent.putExtra("offers/", pageUrl);
        discoverInfoIntent.putExtra("category", categoryName);
        getContext().startActivity(discoverInfoIntent);
    }

    public Context getContext() {
        return context;
    }

    public OfferStorage getTemplateResolver(Context context) {
        // Created lazily and shares this renderer's AdOfferStore.
        if (templateResolver == null) {
            templateResolver = new OfferStorage(getAdStore(context));
        }
        return templateResolver;
    }

    public boolean bindTitle(View view, AdInfoImpl offer) {
        TextView title = (TextView) findTaggedView("title", view);
        if (title == null) {
            Log2.error(tag, "Point product layout does not have an Title placeholder");
            return false;
        }

        analyticsName = getTemplateResolver(context).readFromCacheKey(categoryName);
        discoverUrl = getTemplateResolver(context).getValueWithFallback(context, offer, analyticsName);

        title.setText(discoverUrl);
        return true;
    }

    /**
     * Falls back to the "static_icon" tag when there is no "icon" tag.
     */
    public boolean bindIcon(View view, AdInfoImpl offer) {

        ImageView icon = (ImageView) findTaggedView("icon", view);
        if (icon == null)
            return bindStaticIcon(view, offer);

        String animationType = getTemplateResolver(context).getAnimationName(context, offer.getOfferId(), categoryName);
        Log2.debug(tag, "Identified animation type " + animationType);
        startIconAnimation(offer, view, animationType);
        return true;
    }

    public boolean bindStaticIcon(View view, AdInfoImpl offer) {
        ImageView icon = (ImageView) findTaggedView("static_icon", view);
        if (icon == null)
            return false;

        iconName = getTemplateResolver(context).pickRandomIcon(context, offer, categoryName);
        icon.setBackgroundDrawable(getTemplateResolver(context).loadIconDrawable(context, offer, iconName));
        return true;
    }

    /**
     * Reacts only to the discover_icon_parent_container view, with the same steps as the listener
     * set in bindAd.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.discover_icon_parent_container) {
            AdOfferStore store = getAdStore(context);
            store.recordClick(adKey);
            String iconHexColor = "";
            if (getIconName() != null) {
                try {
                    iconHexColor = (getIconName()).substring(0, getIconName().lastIndexOf("."));
                } catch (StringIndexOutOfBoundsException e) {
                    iconHexColor = getIconName();
                }
            }
            sendClickAnalytics(analyticsName, iconHexColor, source, getAdStore(context));
            openDiscoveryPage(discoverUrl);

            if (clickListener != null) {
                clickListener.onClick(v);
            }
        }
    }

}
