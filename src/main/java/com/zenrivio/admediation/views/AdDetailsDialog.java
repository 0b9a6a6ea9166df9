package com.zenrivio.admediation.views;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.AdError;
import com.facebook.ads.NativeAdListener;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.zenrivio.admediation.AdInfoImpl;
import com.zenrivio.admediation.R;
import com.zenrivio.admediation.analytics.PointproductAnalytics;
import com.zenrivio.admediation.analytics.PointproductAnalytics.PointProductActions;
import com.zenrivio.admediation.analytics.fbrevenue.FbAdRevenueTracker;
import com.zenrivio.admediation.manager.AdOfferStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Shows one Facebook native ad in full: icon, title, body, cover, call-to-action button and
 * AdChoices. It dismisses itself on the home or recent-apps keys and after an ad click.
 */
public class AdDetailsDialog extends Dialog
        implements DialogInterface.OnCancelListener, DialogInterface.OnDismissListener, View.OnClickListener, NativeAdListener {
    /**
     * Shared by every instance. It holds the last Ad reported for each offer placement id, so
     * onLoggingImpression reports a given Ad object once per placement.
     */
    public static HashMap<String, Ad> loadedAds = new HashMap<>();
    private Context context;
    private View     contentView;
    private AdOfferStore adStore;
    private ViewGroup detailsContainer;
    private NativeAd nativeAd;
    private AdInfoImpl offer;
    private List<View> trackedViews = new ArrayList<View>();
    private SystemDialogMonitor systemDialogMonitor;
    /**
     * The first touch on the AdChoices view sets this flag, and delayHandler clears it 3100 ms
     * later. Another intercepted touch inside that window dismisses the dialog.
     */
    private boolean clickPending = false;
    private String placementId;

    class AdChoicesWrapper extends AdChoicesView{
        AdChoicesWrapper(Context context, NativeAd nativeAd, boolean showText){
            super(context, nativeAd, showText);
        }

        /**
         * This only records state. The event still goes to AdChoicesView, so its own handling
         * runs.
         */
        @Override
        public boolean onInterceptTouchEvent(MotionEvent event) {
            if (!clickPending) {
                clickPending = true;
                delayHandler.sendMessageDelayed(Message.obtain(), 3100);
            } else {
                dismiss();
            }
            return super.onInterceptTouchEvent(event);
        }
    }

    /**
     * Bound to the main looper, so the flag is reset on the thread that delivers touch events. Any
     * message clears the flag, and its contents are ignored.
     */
    Handler delayHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            clickPending = false;
            super.handleMessage(msg);
        }
    };

    /**
     * Builds the window only; showAd fills it and shows it. The monitor is registered here and
     * stays registered until onCancel or onDismiss runs.
     */
    public AdDetailsDialog(Context context, int theme) {
        super(context, theme);

        this.context = context;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = LayoutInflater.from(context);
        contentView = inflater.inflate(R.layout.fb_ad_details_layout, null);
        setContentView(contentView);

        detailsContainer = (ViewGroup) contentView.findViewById(R.id.fb_ad_details_parent_container);

        ImageView ivClose = (ImageView) contentView.findViewById(R.id.fb_ad_details_close);
        ivClose.setOnClickListener(this);

        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = WindowManager.LayoutParams.FILL_PARENT;
        params.horizontalMargin = 10.0f;
        params.gravity = Gravity.CENTER;
        // Clears FLAG_BLUR_BEHIND and keeps every other flag the theme already set.
        params.flags = params.flags & (~WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
        window.setAttributes(params);
        setOnDismissListener(this);
        setOnCancelListener(this);

        adStore = new AdOfferStore(context);
        systemDialogMonitor = new SystemDialogMonitor(context);
        // setListener must run before register. It creates the receiver, and register does nothing
        // while the receiver is null.
        systemDialogMonitor.setListener(new DismissCallback() {

            @Override
            public void onRecentApps() {
                dismiss();
            }

            @Override
            public void onHomeKey() {
                dismiss();
            }
        });

        systemDialogMonitor.register();
    }

    /**
     * Scales by horizontal density (xdpi) against the 160 dpi baseline. Example: xdpi 320 gives a
     * scale of 2, so 50 becomes 100 pixels.
     */
    private int dpToPixels(int dps){
        final float scale = context.getResources().getDisplayMetrics().xdpi;
        return Math.round((scale/160f) * dps);
    }

    /**
     * Measured sizes are zero before layout, so resizing waits for the first pre-draw. The
     * listener removes itself so it runs once, and returning true lets that frame draw. The tablet
     * tag is checked first.
     */
    private void resizeCoverAfterLayout(final NativeAd ad, final View view) {
        ViewTreeObserver.OnPreDrawListener listener = new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                view.getViewTreeObserver().removeOnPreDrawListener(this);

                if (view.findViewWithTag("cover_image_tablet") != null)
                    resizeTabletCover(ad, view);
                else if (view.findViewWithTag("cover_image") != null)
                    resizeCover(ad, view);
                return true;
            }
        };
        view.getViewTreeObserver().addOnPreDrawListener(listener);
    }

    /**
     * Counters go into generic slots: extra index is the "facebook" click count, column is the
     * display count, row is the "facebook" impression count, and value is the ad click count.
     * offer must already be set by showAd.
     */
    private void sendClickAnalytics(AdOfferStore store) {
        PointproductAnalytics analytics = createAnalytics(PointProductActions.AD_CLICKED);

        analytics.setPlacementId(offer.getPlacementId());
        analytics.setNetwork("Facebook");
        analytics.setOffer("");
        analytics.setExtraIndex(store.getClickCount("facebook").intValue());
        analytics.setColumnIndex(store.getAdDisplayCount());
        analytics.setRowIndex(store.getImpressionCount("facebook").intValue());
        analytics.setAdValue(store.getAdClickCount());
        analytics.trackAction();
    }

    /**
     * Takes its height from the tablet cover view and scales the width to keep the image's aspect
     * ratio. Example: a 100x50 image at scale 2 becomes 200x100 px. A measured height of 300 then
     * gives a width of 600 and a height of 299.
     */
    private void resizeTabletCover(final NativeAd ad, final View view) {
        NativeAd.Image coverImage = ad.getAdCoverImage();
        int coverImageHeight = dpToPixels(coverImage.getHeight());
        int coverImageWidth = dpToPixels(coverImage.getWidth());

        int measuredHeight = view.findViewWithTag("cover_image_tablet").getMeasuredHeight();
        int measuredWidth = view.getMeasuredWidth();

        final double width = ((double) measuredHeight / (double) coverImageHeight) * coverImageWidth;
        final double height = (double) measuredHeight;

        MediaView coverView = (MediaView) view.findViewWithTag("cover_image_tablet");
        if(coverView!=null) {
            coverView.getLayoutParams().width = (int) Math.floor(width);
            coverView.getLayoutParams().height = (int) Math.ceil(height) - 1;
        }
    }

    /**
     * Takes its width from the whole content view and scales the height to keep the aspect ratio.
     * Example: an image converted to 200x100 px with a measured width of 600 gives a height of
     * 300, which is set as 299.
     */
    private void resizeCover(final NativeAd ad, final View view) {
        NativeAd.Image coverImage = ad.getAdCoverImage();
        int coverImageHeight = dpToPixels(coverImage.getHeight());
        int coverImageWidth = dpToPixels(coverImage.getWidth());

        int measuredHeight = view.getMeasuredHeight();
        int measuredWidth = view.getMeasuredWidth();

        final double width = (double) measuredWidth;
        final double height = ((double) measuredWidth / (double) coverImageWidth) * coverImageHeight;

        MediaView coverView = (MediaView) view.findViewWithTag("cover_image");
        if(coverView!=null) {
            coverView.getLayoutParams().width = (int) Math.floor(width);
            coverView.getLayoutParams().height = (int) Math.ceil(height) - 1;
        }
    }

    /**
     * Returns false when there is no "ad_choices" tag or it is not a LinearLayout. Every
     * successful call appends another AdChoicesWrapper child.
     */
    private boolean addAdChoices(NativeAd nativeAd) {
        View adchoicesView = contentView.findViewWithTag("ad_choices");
        if (adchoicesView == null)
            return false;

        if (adchoicesView instanceof LinearLayout) {
            AdChoicesWrapper adChoicesView = new AdChoicesWrapper(context, nativeAd, true);
            ((LinearLayout) adchoicesView).addView(adChoicesView);
        } else {
            return false;
        }

        return true;
    }

    public PointproductAnalytics createAnalytics(PointProductActions action) {
        return new PointproductAnalytics(action);
    }

    /**
     * Each view is kept once. The list is passed to registerViewForInteraction as the ad's click
     * targets.
     */
    public void trackView(View view) {
        if (!trackedViews.contains(view))
            trackedViews.add(view);
    }

    private ImageView iconView;

    public void populateIcon(NativeAd nativeAd) {
        ImageView adDetailsIcon = (ImageView) findViewById(R.id.fb_ad_details_icon_image);
        iconView = adDetailsIcon;
        trackView(adDetailsIcon);
    }

    @Override
    public void onAdLoaded(Ad ad) {

    }

    @Override
    public void onError(Ad ad, AdError error) {

    }

    /**
     * displayPosition is the position string given to showAd. The facebook_offerid resource serves
     * as both the offer and the impression-count key.
     */
    public void sendDisplayAnalytics(AdOfferStore store, String displayPosition) {
        PointproductAnalytics analytics = createAnalytics(PointProductActions.AD_DISPLAYED);

        analytics.setPlacementId(offer.getPlacementId());
        analytics.setDisplayPosition(displayPosition);
        analytics.setViewType("Point Product");
        analytics.setNetwork("Facebook");
        analytics.setOffer(context.getString(R.string.facebook_offerid));
        analytics.setColumnIndex(store.getAdDisplayCount());
        analytics.setRowIndex(store.getImpressionCount(context.getString(R.string.facebook_offerid)).intValue());
        analytics.trackAction();
    }

    /**
     * Nothing happens when the bundle is null, and a bundle that is not a NativeAd throws
     * ClassCastException. The populate calls must run before registerViewForInteraction because
     * they fill trackedViews. The position is stored in placementId.
     */
    public void showAd(AdInfoImpl offer, String position) {
        adStore.setDisplayPosition(offer.getPlacementId(), position);

        this.placementId = position;
        this.offer = offer;
        nativeAd = (NativeAd) offer.getAdBundle();

        if (nativeAd != null) {
            nativeAd.setAdListener(this);

            populateIcon(nativeAd);
            setTitle(nativeAd);
            setDescription(nativeAd);
            setCoverImage(nativeAd);
            setActionButton(nativeAd);
            addAdChoices(nativeAd);

            View cover = contentView.findViewWithTag("cover_image");
            if (cover == null) {
                cover = contentView.findViewWithTag("cover_image_tablet");
            }
            nativeAd.registerViewForInteraction(detailsContainer,
                    cover instanceof MediaView ? (MediaView) cover : null, iconView, trackedViews);

            // Picks the window type by API level: TYPE_SYSTEM_ALERT below 19, TYPE_TOAST from 19
            // on. The type is set before show() so the window is added with it.
            if (Build.VERSION.SDK_INT < 19)
                getWindow().setType(
                        WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            else
                getWindow().setType(WindowManager.LayoutParams.TYPE_TOAST);

            show();
            // Counted only after show() returns, and only when a bundle was present.
            adStore.incrementImpressionCount(context.getString(R.string.facebook_offerid));
        }
    }

    public void setTitle(NativeAd nativeAd) {
        TextView adDetailsTitle = (TextView) findViewById(R.id.fb_ad_details_title);
        adDetailsTitle.setText(nativeAd.getAdvertiserName());
        trackView(adDetailsTitle);
    }

    /**
     * Dismisses first, then records the click and sends analytics. offer must still be set at this
     * point.
     */
    @Override
    public void onAdClicked(Ad ad) {
        dismiss();
        adStore.incrementClickCount(context.getString(R.string.facebook_offerid));
        sendClickAnalytics(adStore);
    }

    /**
     * A body longer than 72 characters is cut to 72, then back to its last space, and "..." is
     * added. A 72-character prefix with no space is kept as is, with no ellipsis. Example: if the
     * last space in the first 72 characters is at index 65, the text becomes 65 characters plus
     * "...". An empty body leaves the text unchanged, but the view is still tracked.
     */
    public void setDescription(NativeAd nativeAd) {
        TextView adDetailsDescription = (TextView) findViewById(R.id.fb_ad_details_desc);
        String desc = nativeAd.getAdBodyText();
        if (!TextUtils.isEmpty(desc)) {
            if (desc.length() > 72) {
                String limitedText = desc.substring(0, 72);
                //back track to last space
                if (limitedText.contains(" "))
                    limitedText = limitedText.substring(0, limitedText.lastIndexOf(" ")) + "...";
                desc = limitedText;
            }
            adDetailsDescription.setText(desc);
        }
        trackView(adDetailsDescription);
    }

    /**
     * Reports revenue and display analytics only when this Ad differs by reference from the one
     * stored for the placement. Repeated callbacks for the same ad therefore report once.
     */
    @Override
    public void onLoggingImpression(Ad ad) {
        if(loadedAds.get(offer.getPlacementId()) == null || loadedAds.get(offer.getPlacementId()) != ad){
            loadedAds.put(offer.getPlacementId(), ad);
            (new FbAdRevenueTracker()).reportAdImpression(context, offer.getPlacementId(), ad.getPlacementId());
            sendDisplayAnalytics(adStore, placementId);
        }
    }

    public void setActionButton(NativeAd nativeAd) {
        Button adDetailsActionButton = (Button) findViewById(R.id.fb_ad_details_action_button);
        adDetailsActionButton.setText(nativeAd.getAdCallToAction());
        trackView(adDetailsActionButton);
    }

    /**
     * Checks "cover_image" first, then "cover_image_tablet". An ImageView gets the image directly
     * and a MediaView is sized after layout. Any other view type is neither filled nor tracked.
     */
    public void setCoverImage(NativeAd nativeAd) {

        View coverView = contentView.findViewWithTag("cover_image");
        if (coverView == null) {
            coverView = contentView.findViewWithTag("cover_image_tablet");
            if (coverView == null) {
                return;
            }
        }

        if (coverView instanceof ImageView) {
            // The SDK shows cover images only in a MediaView.
        } else if (coverView instanceof MediaView) {
            resizeCoverAfterLayout(nativeAd, contentView);
        } else {
            return;
        }
        trackView(coverView);
    }

    /**
     * Cancel and dismiss can both fire. Nulling the field makes the second unregister a no-op.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        if (systemDialogMonitor != null) {
            systemDialogMonitor.unregister();
            systemDialogMonitor = null;
        }
    }

    /**
     * Close icon. cancel() runs onCancel and dismisses the dialog.
     */
    @Override
    public void onClick(View v) {
        cancel();
        dismiss();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (systemDialogMonitor != null) {
            systemDialogMonitor.unregister();
            systemDialogMonitor = null;
        }
    }

    /**
     * The broadcast carries no "reason" extra, so this dialog's own receiver ignores it and does
     * not dismiss itself.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (!hasFocus) {
            if (context != null) {
                Intent closeDialog = new Intent(
                        "android.intent.action.CLOSE_SYSTEM_DIALOGS");
                context.sendBroadcast(closeDialog);
            }
        }
    }

    private interface DismissCallback {
        void onHomeKey();

         void onRecentApps();
    }

    public class SystemDialogMonitor {
        /** The receiver. */
        private CloseSystemDialogsReceiver receiver;

        /** The intent filter. */
        private IntentFilter filter;

        /** The context. */
        private Context context;

        /** The listener. */
        private DismissCallback listener;

        /**
         * This class subscribe to consume the System dialog close broadcast.
         */
        private class CloseSystemDialogsReceiver extends BroadcastReceiver {

            /** String for Home key reason code. */
            final String HOME_KEY_REASON = "homekey";

            /** String for Recentapps reason code. */
            final String RECENT_APPS_REASON = "recentapps";

            /** Reason for broadcasted event as <b>"reason"</b> . */
            final String REASON_KEY = "reason";

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals("android.intent.action.CLOSE_SYSTEM_DIALOGS")) {

                    String reason = intent.getStringExtra(REASON_KEY);
                    // Broadcasts without a reason, including the one sent on focus loss, are
                    // ignored, as are reasons other than the two below.
                    if (reason == null) {
                        return;
                    }

                    if (listener != null) {
                        if (reason.equals(HOME_KEY_REASON)) {
                            listener.onHomeKey();

                        } else if (reason.equals(RECENT_APPS_REASON)) {
                            listener.onRecentApps();
                        }
                    }

                }
            }
        }

        /**
         * Instantiates a new system dialog monitor.
         *
         * @param context
         *            the context
         */
        public SystemDialogMonitor(Context context) {
            this.context = context;
            filter = new IntentFilter("android.intent.action.CLOSE_SYSTEM_DIALOGS");
        }

        /**
         * Register the broadcast receiver to monitor Recent apps and Home key
         * events.
         */
        public void register() {

            // Does nothing until setListener has created the receiver. IllegalArgumentException
            // from registration is swallowed.
            if (receiver != null) {
                try {
                    context.registerReceiver(receiver, filter);
                } catch (IllegalArgumentException e) {
                }
            }
        }

        /**
         * Sets the listener to get notify on Recent apps or Home key
         * press events. You should call setListener just after constructor.
         *
         * @param listener
         *            the new listener
         */
        public void setListener(DismissCallback listener) {
            this.listener = listener;
            receiver = new CloseSystemDialogsReceiver();
        }

        /**
         * Unregister the broadcast receiver.
         */
        public void unregister() {
            // Unregistering a receiver that is not registered throws IllegalArgumentException. It
            // is ignored here, so repeated calls do not throw.
            if (receiver != null) {
                try {
                    context.unregisterReceiver(receiver);

                } catch (IllegalArgumentException e) {
                }
            }
        }

    }

    @Override
    public void onMediaDownloaded(Ad ad) {
    }
}
