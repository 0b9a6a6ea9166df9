/*
 * Adapts a list of discovery page records into a RecyclerView feed that mixes article rows and
 * Facebook native ad rows, choosing the row layout from each record's itemType (0, 1 and 3 are
 * articles, 2 is an ad). Display analytics fire the first time a position is seen: article types
 * are counted in getItemViewType and ad rows in bindFbAd, both sharing the shownPositions set so a
 * position is counted once. Cover images are fetched with Picasso into Target callbacks, and each
 * loaded bitmap is cached on its record so rebinding shows it without a new request. A tap on an
 * article records click analytics and then opens its link through a two second gate.
 */
package com.zenrivio.admediation.discovery;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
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
import java.util.HashSet;
import java.util.Set;

public class DiscoveryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Counter store behind every analytics event here; it must exist before getItemViewType runs,
     * which is why the constructor creates it.
     */
    private AdOfferStore articleStore;

    /**
     * Context and discovery page data model
     */
    public Context context;
    /**
     * Backing list for every position-based lookup; updateItemBitmap, replaceItem and
     * markFbAdsLoaded change it in place without calling any notify method.
     */
    public ArrayList<DiscoverypageData> items;

    private String sourceName;
    private final String tag = DiscoveryAdapter.class.getSimpleName();
    /**
     * Set when a link is opened and cleared by a background thread two seconds later; while set,
     * further link opens are ignored.
     */
    private boolean analyticsThrottled = false;

    /**
     * Positions already counted as displayed, shared by article and ad tracking. Keys are list
     * positions, not records, so a record that later lands on an already counted position is not
     * counted again.
     */
    private Set<Integer> shownPositions = new HashSet<>();

    public AdUtils viewUtils;
    /**
     * Holds strong references to in-flight Picasso targets, since Picasso keeps targets only
     * weakly and would otherwise let a pending load be dropped. Only the success callbacks remove
     * an entry.
     */
    ArrayList<Target> pendingTargets;

    /**
     * Create new adapter instance by assigning context, source name and all the values in discoverypage data item array
     */
    public DiscoveryAdapter(Context context, ArrayList<DiscoverypageData> items, String sourceName) {

        this.items = items;
        this.context = context;
        this.sourceName = sourceName;
        this.viewUtils = new AdUtils();
        this.pendingTargets = new ArrayList<>();
        // Creates the counter store here so it is ready before RecyclerView first asks for an item
        // view type.
        createArticleStore(context);
    }

    /**
     * Show a placeholder image to the image view when error occur
     */
    private void showErrorPlaceholder(ImageView coverImage){ coverImage.setImageResource(R.drawable.error_placeholder); }

    /**
     * at each item click tracking details are updated to the database and also required values passed to the analytics class function
     */
    private void trackArticleClick(String source, int position){
        // The click is recorded before any count is read, so the logged value and the event both
        // see the store after this click.
        articleStore.recordImpression("article_click_count");
        if( Log2.isLoggable(tag, Log.DEBUG) )
            Log2.debug(tag, "article click count" + articleStore.getImpressionCountValue("article_click_count"));

        // The event reuses its fields: article id carries the adapter's sourceName, title carries
        // the display count, detail carries the click count.
        TwoclickAdAnalytics analytics = new TwoclickAdAnalytics(TwoclickAdAnalytics.TwoclickAdAnalyticsAction.DISCOVERY_ARTICLE_CLICKED);
        analytics.setArticleId(sourceName);
        String displayCount = String.valueOf(articleStore.getImpressionCountValue("article_display_count"));
        analytics.setArticleTitle(displayCount);
        analytics.setArticleSource(source);
        String clickCount = String.valueOf(articleStore.getImpressionCountValue("article_click_count"));
        analytics.setArticleDetail(clickCount);
        analytics.setDisplayPosition(String.valueOf(position));
        analytics.trackAction();
    }

    /**
     * at each facebook item display the tracking details stored in the database are passed to the analytics class function
     * @param position facebook item
     * @param articleStore database holder
     */
    private void trackFacebookDisplay(String position, AdOfferStore articleStore){
        // Row index carries the Facebook impression count and column index the store's overall ad
        // display count, not real grid coordinates.
        PointproductAnalytics analytics = newAdDisplayedAnalytics();
        analytics.setPlacementId("discoverypage: facebook");
        String source = "Facebook";
        analytics.setNetwork(source);
        int displayCount = articleStore.getImpressionCount("facebook");
        analytics.setRowIndex(displayCount);
        int discoverypageCount = articleStore.getAdDisplayCount();
        analytics.setColumnIndex(discoverypageCount);
        analytics.setDisplayPosition(position);
        analytics.trackAction();
    }

    /**
     * at each article item display the tracking details stored in the database are passed to the analytics class function
     * @param articleStore database holder
     * @param position article item
     */
    private void trackArticleDisplay(String sourceName, AdOfferStore articleStore, String source, int position){
        // Called only from getItemViewType, after the display count has already been recorded for
        // this position.
        if( Log2.isLoggable(tag, Log.DEBUG) )
            Log2.debug(tag, "articledisplayCount"+articleStore.getImpressionCountValue("article_display_count")+" , source name"+source+" , position "+position);

        TwoclickAdAnalytics analytics = new TwoclickAdAnalytics(TwoclickAdAnalytics.TwoclickAdAnalyticsAction.DISCOVERY_ARTICLE_DISPLAYED);
        analytics.setArticleId(sourceName);
        String displyCount = String.valueOf(articleStore.getImpressionCountValue("article_display_count"));
        analytics.setArticleTitle(displyCount);
        analytics.setArticleSource(source);
        analytics.setDisplayPosition(String.valueOf(position));
        analytics.trackAction();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position){

        /**
         * Set of display items created for logging analytics data for facebook, article types and also to pass the
         * item type to the custom onCreateViewHolder function to differentiate each item type
         */
        int itemType = items.get(position).itemType;
        // RecyclerView may ask for the same position's type many times; the set check makes the
        // tracking below run only on the first ask. For example, position 5 with type 0 is added,
        // recorded and tracked with its own SourceId once, and later calls just return 0.
        if (!shownPositions.contains(position)) {
            switch (itemType) {
                case 0:
                    shownPositions.add(position);
                    articleStore.recordImpression("article_display_count");
                    trackArticleDisplay(sourceName, articleStore, items.get(position).SourceId, position);
                    break;
                case 1:
                    shownPositions.add(position);
                    articleStore.recordImpression("article_display_count");
                    trackArticleDisplay(sourceName,articleStore,"Android Authority",position);
                    break;

                // Ad rows are not counted here; bindFbAd counts them only after the ad is actually
                // bound, using the same set.
                case 2:

                    break;

                case 3:
                    shownPositions.add(position);
                    articleStore.recordImpression("article_display_count");
                    trackArticleDisplay(sourceName,articleStore,"Android Authority",position);
                    break;
            }
        }
        // Types outside 0 to 3 are returned unchanged without tracking, and onCreateViewHolder
        // then has no holder for them.
        return itemType;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        /**
         * item views are inflated based on the item type
         */
        RecyclerView.ViewHolder viewHolder  = null;
        View rssItemView;
        // Type 0 falls through to type 3, so both get a NewsViewHolder. Type 1 uses the same
        // layout but an ArticleViewHolder, and any other type leaves the holder null.
        switch (viewType) {
            case 0:

            case 3:
                rssItemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.article_item_layout_b, parent, false);
                viewHolder = new NewsViewHolder(rssItemView,parent);
                break;

            case 1:
                rssItemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.article_item_layout_b, parent,
                        false);
                viewHolder = new ArticleViewHolder(rssItemView,parent);
                break;

            case 2:
                rssItemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.fb_item, parent,
                        false);
                viewHolder = new NativeAdViewHolder(rssItemView);
                break;

        }

        return viewHolder;
    }

    /**
     * Replaces the store used by all later tracking calls and returns it to the caller.
     */
    public AdOfferStore createArticleStore(Context context){
        this.articleStore = new AdOfferStore(context);
        return articleStore;
    }

    public void markFbAdsLoaded(int itemType, int start) {
        // Sets status 1 on every record of the given type from start to the end of the list;
        // bindFbAd hides rows with status 1. A start at or past the size changes nothing, and a
        // negative start throws on the first get.
        for (int i = start; i < items.size(); i++) {
            if (items.get(i).itemType == itemType) {
                items.get(i).fbAdLoadStatus = 1;
            }
        }
    }

    /**
     * each article item bitmap values are stored in the bean/holder class
     */
    public void updateItemBitmap(int position, Bitmap bitmap) {
        // Removing and re-adding the same record at the same index leaves size and order
        // unchanged. It throws if the list has shrunk below position since the load began.
        DiscoverypageData holder = items.get(position);
        holder.bitmap = bitmap;
        items.remove(position);
        items.add(position, holder);
    }

    /**
     * We load RssItems into this layout using specific custom functions
     */
    public void bindRssItem(final int position, final ArticleViewHolder holder) {

        /**
         * Original Object type information are obtained from the data item array using position and based on
         * that rss item is being loaded to relevant layout place.
         */
        final RssItem rssItem = items.get(position).rssItem;
        if( Log2.isLoggable("TAG", Log.DEBUG))
            Log2.info(tag," Deals coverimageURl"+items.get(position).urlToImage);
        try {
            // A cached bitmap is shown directly; otherwise any earlier request on this recycled
            // ImageView is cancelled before a new one starts.
            if (items.get(position).bitmap != null) {
                holder.coverImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                holder.coverImage.setImageBitmap(items.get(position).bitmap);
            } else {
                Picasso.with(context).cancelRequest(holder.coverImage);
                final Target target = new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        // The adapter position check keeps a late callback from touching a holder
                        // that has since been recycled to show another row.
                        if(holder.progressDrawable != null && holder.getAdapterPosition() == position){
                            holder.progressDrawable.stop();
                        }
                        // The full bitmap is cached on the record even when the holder has moved
                        // on, so the next bind of this position skips the network.
                        updateItemBitmap(position, bitmap);
                        // Only a 150 by 100 scaled copy is shown on this first load, while a later
                        // bind shows the cached full-size bitmap through the branch above.
                        Bitmap bmp = Bitmap.createScaledBitmap(bitmap, 150, 100, true);
                        if (holder.getAdapterPosition() == position)
                            showBitmap(bmp, holder.coverImage);
                        pendingTargets.remove(this);
                    }

                    @Override
                    public void onBitmapFailed(Drawable errorDrawable) {
                        // On failure the target stays in pendingTargets, and the placeholder is
                        // shown only if the progress animation was set up and the holder still
                        // shows this position.
                        if(holder.progressDrawable != null && holder.getAdapterPosition() == position) {
                            holder.progressDrawable.stop();
                            showErrorPlaceholder(holder.coverImage);
                        }
                    }


                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {
                        holder.coverImage.setScaleType(ImageView.ScaleType.CENTER);
                        holder.coverImage.setImageResource(R.drawable.progressbar_animation);
                        // The cast relies on the progress resource being an AnimationDrawable; any
                        // other drawable type would throw here.
                        holder.progressDrawable = (AnimationDrawable) holder.coverImage.getDrawable();
                        if(holder.progressDrawable != null &&  !holder.progressDrawable.isRunning())
                            holder.progressDrawable.start();
                    }
                };

                pendingTargets.add(target);
                // A target height of 0 lets Picasso scale height to keep the aspect ratio at the
                // parent's width. Any exception while setting up the request is caught below, and
                // the logo, title and click listener are still bound.
                Picasso.with(context).load(rssItem.getImageUrl())
                        .placeholder(R.drawable.progressbar_animation)
                        .resize(holder.parent.getWidth(), 0)
                        .into(target);
            }
        } catch (Exception e) {
            Log2.error(tag, e.getMessage());
        }
        holder.loadSourceLogo(context, rssItem.getSourceLogo());
        holder.bindShortAuthorityTitle(rssItem.getTitle());
        holder.itemView.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                // Rows of this type report a fixed source label rather than a per-item source, and
                // open the RSS item's link.
                onArticleClicked("Android Authority", position, rssItem.getLink());

            }
        });
    }

    /**
     * facebook native ads are loaded into this layout using specific custom functions for facebook api data item
     */
    public void bindFbAd(final int position, final NativeAdViewHolder holder) {
        final NativeAd ad = items.get(position).ad;

        // Status -1 shows a loading state and status 1 hides the row; any other value binds the ad
        // and counts its impression.
        if (items.get(position).fbAdLoadStatus == -1)
            holder.showLoading();
        else if (items.get(position).fbAdLoadStatus == 1)
            holder.hideAd();
        else {
            holder.bindNativeAd(ad, context, position);
            // Only the first bind of a position counts: the Facebook counter is incremented, the
            // display event sent, the position marked, and a revenue impression reported with the
            // store's mapped id.
            if (!shownPositions.contains(position)){
                articleStore.incrementImpressionCount("facebook");
                String pos = String.valueOf(position);
                trackFacebookDisplay(pos, articleStore);
                shownPositions.add(position);

                String mappId = articleStore.getFacebookMappedId(context, "discoverypage");
                new FbAdRevenueTracker().reportAdImpression(context, "discoverypage: facebook", mappId);

            }
        }
    }

    /**
     * called to load bitmap image into imageview
     */
    public void showBitmap(Bitmap bitmap, ImageView coverImage){
        coverImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        coverImage.setImageBitmap(bitmap);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {


        /**
         * Multiple items are showed up in discovery page and relevant viewholders are mapped with their associated functions
         * which also called from here to render the values for relevant items to the layout
         */
        switch (viewTypeOf(holder)) {
            case 0: bindArticleItem(holder, position);
                    break;
            case 1: bindRssItem(position, (ArticleViewHolder) holder);
                    break;
            case 2: bindFbAd(position, (NativeAdViewHolder) holder);
                    break;
            case 3: bindTechReviewItem(holder, position);
                    break;
        }
    }

    public void replaceItem(DiscoverypageData holder,int position){
        // On an empty list nothing is removed and the record is inserted, which only succeeds at
        // position 0. Otherwise the record at position is replaced, and an out-of-range position
        // throws.
        if (items.size() != 0)
            items.remove(position);
        items.add(position, holder);
    }

    /**
     * throthling routines are generally used to ensures that a minimum time elapses between successive intervals.
     * Here the url is opened at most once every 2 seconds.
     */
    public void throttleAnalytics(String url) {
        // Gates the link opening, not the analytics: a tap at 0 s opens the link, a tap at 1.5 s
        // is ignored, and a tap at 2.1 s opens again.
        if (analyticsThrottled == false) {
            analyticsThrottled = true;
            new ChromeTabsLauncher(context).openUrl(context, url);
            new Thread(new Runnable() {
                @Override
                public void run() {

                    try {
                        Thread.sleep(2000);
                        // The flag is cleared on both the normal and the exception path so an
                        // interrupted sleep cannot leave links blocked.
                        analyticsThrottled = false;
                    } catch (Exception e) {
                        analyticsThrottled = false;
                    }
                }
            }).start();
        }
    }

    /**
     * called when there is any article item in adapter array is clicked.
     */
    public void onArticleClicked(String source, int position, String url) {
        // Click tracking runs before the gate, so every tap is counted even when the link is not
        // opened.
        trackArticleClick(source, position);
        throttleAnalytics(url);
    }

    @Override
    public long getItemId(int position) {
        // The id comes from the record's hashCode, so records with equal hashes share an id.
        return items.get(position).hashCode();
    }

    /**
     * We load news api article item into this layout using specific custom function
     */
    public void bindArticleItem(final RecyclerView.ViewHolder holder, final int position) {
        final NewsViewHolder articleViewHolder = ((NewsViewHolder) holder);

        // With no urlToImage, no image request is made; the cover image is cleared and the title
        // and click listener are bound.
        if (items.get(position).urlToImage != null) {
            // Unlike the RSS path, this type shows the full cached or loaded bitmap without a
            // scaled copy.
            if (items.get(position).bitmap != null)
                showBitmap(items.get(position).bitmap, articleViewHolder.coverImage);
            else {
                final Target target = new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        updateItemBitmap(position, bitmap);
                        if (articleViewHolder.getAdapterPosition() == position)
                            showBitmap(bitmap, articleViewHolder.coverImage);
                        pendingTargets.remove(this);
                    }

                    @Override
                    public void onBitmapFailed(Drawable errorDrawable) {
                        if(articleViewHolder.progressDrawable != null && articleViewHolder.getAdapterPosition() == position) {
                            articleViewHolder.progressDrawable.stop();
                            showErrorPlaceholder(articleViewHolder.coverImage);
                        }
                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {
                        articleViewHolder.coverImage.setScaleType(ImageView.ScaleType.CENTER);
                        articleViewHolder.coverImage.setImageResource(R.drawable.progressbar_animation);
                        articleViewHolder.progressDrawable = (AnimationDrawable) articleViewHolder.coverImage.getDrawable();
                        if(articleViewHolder.progressDrawable != null && !articleViewHolder.progressDrawable.isRunning()) {
                            articleViewHolder.progressDrawable.start();
                        }

                    }
                };

                // Cancels any request still bound to this recycled ImageView before the new target
                // is registered and started.
                Picasso.with(context).cancelRequest(articleViewHolder.coverImage);
                pendingTargets.add(target);
                Picasso.with(context).load(items.get(position).urlToImage)
                        .placeholder(R.drawable.progressbar_animation)
                        .resize(articleViewHolder.parent.getWidth(), 0)
                        .into(target);
            }
        } else {
            articleViewHolder.coverImage.setImageDrawable(null);
        }
        // Title and click listener are bound whether or not an image exists or loads.
        articleViewHolder.bindNewsApiTitle(items.get(position).title);
        articleViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The record is looked up when the tap happens, so it uses whatever record sits at
                // this position at that moment.
                onArticleClicked(items.get(position).SourceId, position, items.get(position).url);
            }
        });

    }

    /**
     * Builds the ad-displayed event that trackFacebookDisplay fills in and sends.
     */
    public PointproductAnalytics newAdDisplayedAnalytics()  {
        return new PointproductAnalytics(PointproductAnalytics.PointProductActions.AD_DISPLAYED);
    }

    /**
     * Loads a tech review rss item into a news item layout
     */
    public void bindTechReviewItem(final RecyclerView.ViewHolder holder, final int position) {
        // Follows the same image flow as bindArticleItem, but reads its URL, logo, title and link
        // from the RSS record and has no branch for a missing image URL.
        final NewsViewHolder articleViewHolder = ((NewsViewHolder) holder);
        final RssItem rssItem = items.get(position).rssItem;
        if( Log2.isLoggable("TAG", Log.DEBUG))
            Log2.info(tag,"AA  setTechReviewView coverimageURl"+ rssItem.getImageUrl());

        try {
            if (items.get(position).bitmap != null) {
                showBitmap(items.get(position).bitmap, articleViewHolder.coverImage);
            } else {
                Picasso.with(context).cancelRequest(articleViewHolder.coverImage);
                final Target target = new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        // Caches the loaded bitmap on the record first, then shows it only if this
                        // holder still displays the same position.
                        updateItemBitmap(position, bitmap);
                        if (articleViewHolder.getAdapterPosition() == position)
                            showBitmap(bitmap, articleViewHolder.coverImage);
                        pendingTargets.remove(this);
                    }

                    @Override
                    public void onBitmapFailed(Drawable errorDrawable) {
                        if(articleViewHolder.progressDrawable != null && articleViewHolder.getAdapterPosition() == position) {
                            articleViewHolder.progressDrawable.stop();
                            showErrorPlaceholder(articleViewHolder.coverImage);
                        }
                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {
                        articleViewHolder.coverImage.setScaleType(ImageView.ScaleType.CENTER);
                        articleViewHolder.coverImage.setImageResource(R.drawable.progressbar_animation);
                        articleViewHolder.progressDrawable = (AnimationDrawable) articleViewHolder.coverImage.getDrawable();
                        if(articleViewHolder.progressDrawable != null && !articleViewHolder.progressDrawable.isRunning()) {
                            articleViewHolder.progressDrawable.start();
                        }

                    }
                };

                pendingTargets.add(target);
                Picasso.with(context).load(rssItem.getImageUrl())
                        .placeholder(R.drawable.progressbar_animation)
                        .resize(articleViewHolder.parent.getWidth(),0)
                        .into(target);
            }
        } catch (Exception e) {
            Log2.error(tag, e.getMessage());
        }
        // Logo, title and click listener are bound even if the image request threw and was logged
        // above.
        articleViewHolder.loadSourceLogo(context, rssItem.getSourceLogo());
        articleViewHolder.bindShortAuthorityTitle(rssItem.getTitle());
        articleViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tech review rows report the same fixed source label as type 1 rows.
                onArticleClicked("Android Authority", position, rssItem.getLink());
            }
        });
    }


    /**
     * Returns the type the holder was created with, so onBindViewHolder routes it without a new
     * getItemViewType call.
     */
    public int viewTypeOf(RecyclerView.ViewHolder holder) {
        return holder.getItemViewType();
    }
}
