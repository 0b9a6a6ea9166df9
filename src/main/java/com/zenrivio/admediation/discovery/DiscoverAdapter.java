/*
 * Feeds a RecyclerView discovery feed that mixes news articles, RSS articles and Facebook native
 * ads, choosing holder and binder from each item's itemType: 0 news, 1 RSS in the deal layout, 2
 * native ad, 3 RSS in the article layout. Cover images load through Picasso Targets. Each holder's
 * current Target is kept so a rebind cancels the old load, and a loaded bitmap is written back
 * into its item so later binds skip the network. shownPositions makes display analytics and ad
 * impressions fire once per list position, and clicks open the article link behind a two-second
 * cooldown.
 */
package com.zenrivio.admediation.discovery;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.facebook.ads.NativeAd;
import com.zenrivio.admediation.R;
import com.zenrivio.admediation.analytics.PointproductAnalytics;
import com.zenrivio.admediation.analytics.TwoclickAdAnalytics;
import com.zenrivio.admediation.analytics.fbrevenue.FbAdRevenueTracker;
import com.zenrivio.admediation.browser.ChromeTabsLauncher;
import com.zenrivio.admediation.dataManager.DiscoverypageData;
import com.zenrivio.admediation.dataManager.RssItem;
import com.zenrivio.admediation.manager.AdOfferStore;
import com.zenrivio.admediation.utils.AdUtils;
import com.zenrivio.admediation.viewholder.ArticleViewHolder;
import com.zenrivio.admediation.viewholder.NativeAdViewHolder;
import com.zenrivio.admediation.viewholder.NewsViewHolder;
import com.zenrivio.android.diagnostics.Log2;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class DiscoverAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final String logTag = DiscoverAdapter.class.getSimpleName();
    private Context context;
    private ArrayList<DiscoverypageData> items;
    private boolean loadingMore = false;
    /**
     * List indices already reported as displayed. Both getItemViewType and bindFacebookHolder use
     * it, and because it is keyed by index its entries do not follow items when the list changes.
     */
    private Set<Integer> shownPositions = new HashSet<>();
    private String sourceName;
    /**
     * Strong references to Targets whose loads are in flight. Picasso holds a Target only weakly,
     * so without this list a pending callback could be collected before it fires.
     */
    private ArrayList<Target> pendingCallbacks;
    /**
     * The Target last attached to each holder, so that rebinding a recycled holder can cancel the
     * load meant for its previous position.
     */
    private Map<RecyclerView.ViewHolder, Target> holderCallbacks = new HashMap<>();

    public DiscoverAdapter(Context context, ArrayList<DiscoverypageData> items, String sourceName) {
        this.items = items;
        this.context = context;
        this.sourceName = sourceName;
        pendingCallbacks = new ArrayList<>();
    }

    /**
     * Fits the cover to the parent's measured width minus the configured margin and scales the
     * height by the bitmap's aspect ratio; dpToPx is applied to both bitmap sides, so its factor
     * cancels in the ratio. Example: a 400x200 bitmap, a 1080 px parent and a margin of 40 px give
     * width 1040 and height ceil(200*1040/400)-1 = 519.
     */
    public static ImageView resizeCoverImage(Context context, ViewGroup parent, Bitmap bitmap, ImageView coverImage) {
        int height = AdUtils.dpToPx(bitmap.getHeight(), context);
        int width = AdUtils.dpToPx(bitmap.getWidth(), context);
        double childMargin = (double) parent.getMeasuredWidth() - AdUtils.dpToPx(context.getResources().getInteger(R.integer.coverimage_margin), context);

        coverImage.getLayoutParams().width = (int) Math.floor(childMargin);
        coverImage.getLayoutParams().height = ((int) Math.ceil(height * (childMargin / width))) - 1;
        return coverImage;
    }

    private TwoclickAdAnalytics createTwoclickAnalytics(TwoclickAdAnalytics.TwoclickAdAnalyticsAction action) {
        return new TwoclickAdAnalytics(action);
    }

    /**
     * On success the Target applies margins, shows the bitmap, caches it for finalPosition and
     * drops itself from pendingCallbacks. On failure it only stops the loading indicator and stays
     * referenced until cancelImageCallback runs for that holder.
     */
    private Target createImageCallback(final NewsViewHolder holder, final int finalPosition) {
        return new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
                holder.applyCoverMargins(context);
                showBitmap(bitmap, holder.coverImage, finalPosition, holder.parent);
                pendingCallbacks.remove(this);
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {
                holder.stopLoading();
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
                holder.startLoading();
            }
        };
    }

    /**
     * Stores the bitmap on the item itself, so the next bind for this position shows it directly.
     * The remove and re-add leave the same object at the same index.
     */
    private void updateItemBitmap(int position, Bitmap bitmap) {
        DiscoverypageData item = items.get(position);
        item.bitmap = bitmap;
        items.remove(position);
        items.add(position, item);
    }

    /**
     * Increments the stored click count first, so the reported detail includes this click. The
     * event carries the feed source name as article id, the running display count as title and the
     * passed label as source.
     */
    private void trackArticleClick(String placementId, int position) {
        AdOfferStore preferenceStore = createPrefsStore();
        preferenceStore.recordImpression("article_click_count");
        if (Log2.isLoggable(logTag, Log.DEBUG)) {
            Log2.debug(logTag, "article click count" + preferenceStore.getImpressionCountValue
                    ("article_click_count"));
        }
        TwoclickAdAnalytics twoclickAdAnalytics =
                createTwoclickAnalytics(TwoclickAdAnalytics.TwoclickAdAnalyticsAction.DISCOVERY_ARTICLE_CLICKED);
        twoclickAdAnalytics.setArticleId(sourceName);
        twoclickAdAnalytics.setArticleTitle(String.valueOf(preferenceStore.getImpressionCountValue(
                "article_display_count")));
        twoclickAdAnalytics.setArticleSource(placementId);
        twoclickAdAnalytics.setArticleDetail(String.valueOf(preferenceStore.getImpressionCountValue
                ("article_click_count")));
        twoclickAdAnalytics.setDisplayPosition(String.valueOf(position));
        twoclickAdAnalytics.trackAction();
    }

    /**
     * The row index is the stored Facebook impression count, already incremented by the caller,
     * and the column index is the ad display count.
     */
    private void trackFacebookImpression(String display_position, AdOfferStore preferenceStore) {
        PointproductAnalytics pointProductAnalytics = createPointProductAnalytics();
        pointProductAnalytics.setPlacementId("discoverypage: facebook");
        pointProductAnalytics.setNetwork("Facebook");
        pointProductAnalytics.setRowIndex(preferenceStore.getImpressionCount("facebook").intValue());
        pointProductAnalytics.setColumnIndex(preferenceStore.getAdDisplayCount());
        pointProductAnalytics.setDisplayPosition(display_position);
        pointProductAnalytics.trackAction();
    }

    /**
     * Reports the running display count, which each caller increments just before, in the title
     * field and the item's source label in the source field.
     */
    private void trackArticleDisplay(String placementId, AdOfferStore preferenceStore, String title,
                                     int position) {
        TwoclickAdAnalytics twoclickAdAnalytics = createTwoclickAnalytics
                (TwoclickAdAnalytics.TwoclickAdAnalyticsAction.DISCOVERY_ARTICLE_DISPLAYED);
        twoclickAdAnalytics.setArticleId(placementId);
        twoclickAdAnalytics.setArticleTitle(String.valueOf(preferenceStore.getImpressionCountValue(
                "article_display_count")));
        twoclickAdAnalytics.setArticleSource(title);
        twoclickAdAnalytics.setDisplayPosition(String.valueOf(position));
        twoclickAdAnalytics.trackAction();
    }

    private AdOfferStore createPrefsStore() {
        return new AdOfferStore(context);
    }

    private PointproductAnalytics createPointProductAnalytics() {
        return new PointproductAnalytics(PointproductAnalytics.PointProductActions.AD_DISPLAYED);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    // Also records an article display the first time a position is asked for
    @Override
    public int getItemViewType(int position) {
        final int type = items.get(position).itemType;
        if (!shownPositions.contains(position)) {
            AdOfferStore preferenceStore = createPrefsStore();
            // Type 2 is left out here; native ad impressions are counted in bindFacebookHolder
            // once the ad is actually bound.
            switch (type) {
                case 0:
                    shownPositions.add(position);
                    preferenceStore.recordImpression("article_display_count");
                    String title = items.get(position).SourceId;
                    trackArticleDisplay(sourceName, preferenceStore, title, position);
                    break;
                case 1:
                    shownPositions.add(position);
                    preferenceStore.recordImpression("article_display_count");
                    // Both RSS types report a fixed source label instead of the item's source id.
                    trackArticleDisplay(sourceName, preferenceStore, "Android Authority", position);
                    break;
                case 3:
                    shownPositions.add(position);
                    preferenceStore.recordImpression("article_display_count");
                    trackArticleDisplay(sourceName, preferenceStore, "Android Authority", position);
                    break;
            }
        }
        return type;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;

        // Any view type outside 0 to 3 yields a null holder.
        switch (viewType) {
            case 0:
            case 3:
                View newsview = LayoutInflater.from(parent.getContext()).inflate(R.layout.article_item, parent, false);
                holder = new NewsViewHolder(newsview, parent);
                break;

            case 1:
                View rss = LayoutInflater.from(parent.getContext()).inflate(R.layout.dailydeal_item, parent, false);
                holder = new ArticleViewHolder(rss, parent);
                break;
            case 2:

                View fbAdview = LayoutInflater.from(parent.getContext()).inflate(R.layout.fb_item, parent, false);
                holder = new NativeAdViewHolder(fbAdview);
                break;

        }

        return holder;
    }

    /**
     * Sets status 1 on every item of itemType from rowIndex to the end of the list;
     * bindFacebookHolder hides the slot for status 1.
     */
    public void markFbAdLoaded(int itemType, int rowIndex) {
        for (int i = rowIndex; i < items.size(); i++) {
            if (items.get(i).itemType == itemType) {
                items.get(i).fbAdLoadStatus = 1;
            }
        }
    }

    /**
     * Binds type 1 items. It cancels the holder's previous cover load, then shows the cached
     * bitmap or loads the image resized to the parent's width; the zero height lets Picasso keep
     * the aspect ratio. The click handler captures this bind's position.
     */
    public void bindRssItem(final int position, final ArticleViewHolder holder) {
        final RssItem rssItem = items.get(position).rssItem;
        cancelImageCallback(holder);

        if (Log2.isLoggable("TAG", Log.DEBUG)) {
            Log2.info(logTag, " title " + rssItem.getTitle() + "  Deals coverimageURl" + items
                    .get(position).urlToImage);
        }

        if (items.get(position).bitmap != null) {
            holder.showCover(context, items.get(position).bitmap);

        } else {
            // Drops any request Picasso still has for this ImageView before the new Target is
            // attached.
            Picasso.with(context).cancelRequest(holder.coverImage);
            final Target imageCallback = new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
                    holder.applyCoverMargins(context);
                    showBitmap(bitmap, holder.coverImage, position, holder.parent);
                    pendingCallbacks.remove(this);
                }

                @Override
                public void onBitmapFailed(Drawable errorDrawable) {
                    holder.stopLoading();
                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {
                    holder.startLoading();
                }
            };
            holderCallbacks.put(holder, imageCallback);
            pendingCallbacks.add(imageCallback);
            Picasso.with(context).load(rssItem.getImageUrl())
                    .placeholder(R.drawable.progressbar_animation)
                    .resize(holder.parent.getWidth(),
                            0).into(imageCallback);


        }
        holder.loadSourceLogo(context, rssItem.getSourceLogo());
        holder.bindAuthorityTitle(rssItem.getTitle());

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                trackClick("Android Authority", position, rssItem.getLink());


            }
        });


    }


    public void bindFacebookHolder(final int position, NativeAdViewHolder holder) {

        NativeAd nativeAd = items.get(position).ad;
        // Status -1 shows a loading state and 1 hides the slot. Any other value binds the ad and,
        // on the first bind at this position, counts the impression, reports it and passes it to
        // the revenue tracker under the placement's mapped id.
        if (items.get(position).fbAdLoadStatus == -1) {
            holder.showLoading();
        } else if (items.get(position).fbAdLoadStatus == 1) {
            holder.hideAd();

        } else {
            holder.bindNativeAd(nativeAd, context, position);

            if (!shownPositions.contains(position)) {
                shownPositions.add(position);
                AdOfferStore pref = createPrefsStore();
                pref.incrementImpressionCount("facebook");
                trackFacebookImpression(String.valueOf(position), pref);
                String fbMappingId = pref.getFacebookMappedId(context,
                        "discoverypage");
                new FbAdRevenueTracker().reportAdImpression(context, "discoverypage: facebook", fbMappingId);
            }
        }
    }

    /**
     * Makes the cover visible, caches the bitmap on the item at position and sizes the view before
     * setting the image.
     */
    public void showBitmap(Bitmap bitmap, ImageView coverImage, int position, ViewGroup parent) {
        coverImage.setVisibility(View.VISIBLE);
        updateItemBitmap(position, bitmap);
        resizeCoverImage(context, parent, bitmap, coverImage)

                .setImageBitmap(bitmap);
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int type = getHolderType(holder);
        switch (type) {
            case 0:
                bindArticleHolder(holder, position);
                break;
            case 1:

                bindRssItem(position, (ArticleViewHolder) holder);

                break;
            case 2:
                bindFacebookHolder(position, (NativeAdViewHolder) holder);


                break;
            case 3:
                bindRssHolder(holder, position);
                break;
        }
    }


    /**
     * Replaces the item at i. On an empty list it only inserts, so i must be 0 there. Observers
     * are not notified here.
     */
    public void setItem(DiscoverypageData data, int i) {

        if (items.size() != 0) {
            items.remove(i);
        }
        items.add(i, data);

    }

    // Opens the article and ignores further clicks for two seconds
    public void startCooldown(final String articleUrl) {

        // loadingMore acts as the click lock: while it is true, a click is still tracked by
        // trackClick but opens nothing.
        if (!loadingMore) {
            loadingMore = true;
            ChromeTabsLauncher launcher = new ChromeTabsLauncher(context);
            launcher.openUrl(context, articleUrl);
            // A background thread clears the flag after 2000 ms, and also on interruption, so the
            // lock cannot stay set.
            final Thread cooldownThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(2 * 1000);
                        loadingMore = false;
                    } catch (Exception ignored) {
                        loadingMore = false;
                    }
                }
            });
            cooldownThread.start();
        }
    }

    /**
     * Analytics are recorded for every click, including clicks the cooldown swallows.
     */
    public void trackClick(String placementId, int position, String articleUrl) {
        trackArticleClick(placementId, position);
        startCooldown(articleUrl);
    }

    @Override
    public long getItemId(int position) {
        // Ids come from the item's hashCode, so two items with equal hashes share an id.
        return (long)(items.get(position).hashCode());
    }

    private void cancelImageCallback(RecyclerView.ViewHolder holder) {
        // Removing the mapping, cancelling the request and dropping the strong reference together
        // keep a late bitmap for the holder's old position from being drawn into the reused
        // holder.
        Target previousCallback = holderCallbacks.remove(holder);
        if (previousCallback != null) {
            Picasso.with(context).cancelRequest(previousCallback);
            pendingCallbacks.remove(previousCallback);
        }
    }

    public void bindArticleHolder(RecyclerView.ViewHolder holder, final int position) {
        final NewsViewHolder newsHolder = ((NewsViewHolder) holder);
        cancelImageCallback(newsHolder);
        // 3 is the value of Log.DEBUG.
        if (Log2.isLoggable("TAG", 3)) {
            Log2.info(logTag, "Title " + items.get(position).title + "   coverimageURl " +
                    items.get(position).urlToImage);
        }
        // News items without an image URL get no cover load and their cover is cleared, but the
        // title and click handler are still bound.
        if (items.get(position).urlToImage != null) {
            if (items.get(position).bitmap != null) {
                newsHolder.showCover(context, items.get(position).bitmap);

            } else {
                final Target imageCallback = createImageCallback(newsHolder, position);
                holderCallbacks.put(newsHolder, imageCallback);

                Picasso.with(context).cancelRequest(newsHolder.coverImage);
                pendingCallbacks.add(imageCallback);
                Picasso.with(context).load(items.get(position).urlToImage)
                        .placeholder(R.drawable.progressbar_animation)

                        .into(imageCallback);

            }
        } else {
            newsHolder.coverImage.setImageDrawable(null);
        }
        newsHolder.bindNewsApiTitle(items.get(position).title);

        newsHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the item when the click happens, using the position captured at bind time.
                trackClick(items.get(position).SourceId, position, items
                        .get(position).url);


            }
        });

    }

    /**
     * Binds type 3 items, which are RSS entries shown in the article layout. It follows the same
     * cache-or-load steps as bindRssItem but uses the shared Target builder.
     */
    public void bindRssHolder(RecyclerView.ViewHolder holder, final int position) {

        final NewsViewHolder newsHolder = ((NewsViewHolder) holder);
        final RssItem rssItem = items.get(position).rssItem;
        cancelImageCallback(newsHolder);

        if (Log2.isLoggable("TAG", Log.DEBUG)) {
            Log2.info(logTag, " Title " + rssItem.getTitle() + "  AA coverimageURl " +
                    rssItem.getImageUrl());
        }


        if (items.get(position).bitmap != null) {
            newsHolder.showCover(context, items.get(position).bitmap);
        } else {
            Picasso.with(context).cancelRequest(newsHolder.coverImage);
            final Target imageCallback = createImageCallback(newsHolder, position);
            holderCallbacks.put(newsHolder, imageCallback);
            pendingCallbacks.add(imageCallback);
            Picasso.with(context).load(rssItem.getImageUrl())
                    .placeholder(R.drawable.progressbar_animation)
                    .resize(newsHolder.parent.getWidth(),
                            0).into(imageCallback);

        }
        newsHolder.loadSourceLogo(context, rssItem.getSourceLogo());
        newsHolder.bindAuthorityTitle(rssItem.getTitle());
        newsHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                trackClick("Android Authority", position, rssItem.getLink());


            }
        });


    }

    public int getHolderType(RecyclerView.ViewHolder holder) {
        // The type RecyclerView assigned to the holder when it was created.
        return holder.getItemViewType();
    }

}
