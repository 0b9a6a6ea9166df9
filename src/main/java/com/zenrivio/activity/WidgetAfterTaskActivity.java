/*
 * Shows a popup after a task with a title, a message, the product name and an ad for a placement,
 * all taken from intent extras or product info. onCreate sets the layout, reads the extras into
 * fields, then binds the views and asks the shared AdLoader for a ready ad; if there is none it
 * registers an observer on AdStateObservable and requests a load. The observer either renders the
 * ad once it is loaded or finishes the activity, and onAdFailed also finishes it. onDestroy
 * removes the observer from the shared observable.
 */
package com.zenrivio.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenrivio.actionbar.ActionBarCallbacks;
import com.zenrivio.activityplugins.ActivityPluginCallbacks;
import com.zenrivio.admediation.Ad;
import com.zenrivio.admediation.AdError;
import com.zenrivio.admediation.AdInfoImpl;
import com.zenrivio.admediation.views.AdRenderer;
import com.zenrivio.admediation.views.AdViewFactory;
import com.zenrivio.ads.AdLoader;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.app.BaseActivity;
import com.zenrivio.product.ProductInfo;
import com.zenrivio.resources.ResourceIds;
import com.zenrivio.monetization.AdStateObservable;
import com.zenrivio.widget.ImageView;
import com.zenrivio.widget.LinearLayout;
import com.zenrivio.widget.TextView;

import java.util.Observable;
import java.util.Observer;

public class WidgetAfterTaskActivity extends BaseActivity implements
        ActionBarCallbacks, ActivityPluginCallbacks,
        com.zenrivio.admediation.AdLoader.AdListener {

    private String tag = WidgetAfterTaskActivity.class.getSimpleName();
    private LinearLayout adContainer;
    // ad placement ID
    private String placementId;

    private TextView titleView;
    private TextView messageView;

    private String titleText;
    private String summaryText;

    private View inflateAdView(ViewGroup parent) {

        LayoutInflater inflater = LayoutInflater.from(this);

        View adView = inflater.inflate(ResourceIds.LayoutRes.after_task_ad, parent,
                false);

        return adView;

    }

    /**
     * Must run before ensureRebuildTask, which uses these fields; with no extras they stay null,
     * so the title and message are set to null and the ad is looked up with a null placement.
     */
    private void rebuildOptionMenu() {
        if (getIntent().getExtras() != null) {
            placementId = getIntent().getStringExtra("ad_placement_id");

            titleText = getIntent().getStringExtra("title_after_task");

            summaryText = getIntent().getStringExtra("summary_after_task");

        }
    }

    @Override
    public void onAdLoaded(Ad refreshAd) {
        if (Log2.isLoggable(tag, Log.DEBUG)) {

            Log2.debug(tag,
                    "Ad  successfully loaded by the Ad Mediator from network "
            );

        }

        AdRenderer temp = new AdViewFactory();

        View adView = inflateAdView(adContainer);

        // The template is inflated with adContainer as parent only for layout parameters and is
        // not attached; the renderer returns the view to show, or null.
        View rendered = temp.render(this, adContainer, adView, (AdInfoImpl)refreshAd, "3", null);

        // The container is cleared before adding, so it holds at most one rendered ad, and a null
        // render leaves it empty.
        adContainer.removeAllViews();

        if (rendered != null) {
            adContainer.addView(rendered);
        } else {
            // no valid rendered ad view
            if (Log2.isLoggable(tag, Log.ERROR)) {
                Log2.error(tag, "Failed to retrieve a valid view");
            }
        }
    }

    @Override
    public void onAdFailed(String adUnitId, AdError error) {
        if (Log2.isLoggable(tag, Log.ERROR)) {
            Log2.error(tag, "Error when loading Ad (): " + error.getErrorMessage());
        }
        // A failed load closes the popup instead of showing it without an ad.
        finish();
    }

    void ensureRebuildTask() {

        adContainer = (LinearLayout) this
                .findViewById(ResourceIds.IdRes.after_task_ad_container);

        this.getString(ResourceIds.StringRes.ws_upsell_sub_op_sc);
        TextView productNameView = (TextView) this
                .findViewById(ResourceIds.IdRes.after_task_product_name);
        productNameView.setText(ProductInfo.getString(this, "product_name"));

        ImageView closeView = (ImageView) this
                .findViewById(ResourceIds.IdRes.icon_close);
        // The close icon finishes the popup at any time.
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        titleView = (TextView) this
                .findViewById(ResourceIds.IdRes.title_after_task);
        messageView = (TextView) this.findViewById(ResourceIds.IdRes.msg_after_task);

        titleView.setText(titleText);
        messageView.setText(summaryText);

        // takeAd yields a ready ad for the placement or null; in the null case the activity waits
        // for the observable instead of rendering now.
        Ad ad = AdLoader.getInstance().takeAd(this, placementId);

        if (ad == null) {
            // no ad ready yet: wait for the ad state to change and load one
            AdStateObservable.getInstance().addObserver(adObserver);
            // The observer is registered before loadAds is called, so a state change raised by the
            // load is not missed.
            AdLoader.getInstance()
                    .loadAds(this, placementId,
                            3);
        } else {
            onAdLoaded(ad);
        }

    }

    private Observer adObserver = new Observer() {

        @Override
        public void update(Observable observable, Object data) {
            if (Log2.isLoggable(tag, Log.DEBUG)) {
                Log2.debug(tag,
                        "Observer called AdsService.getInstance().isAdsAvailable()"
                                + placementId
                                + " = "
                                + AdLoader.getInstance()
                                .isLoaded(placementId));
            }

            // if the ad is still here
            if (AdLoader.getInstance()
                    .isLoaded(placementId)) {

                if (Log2.isLoggable(tag, Log.DEBUG)) {
                    Log2.debug(tag, "start activity");
                }

                // The observer is removed before the ad is taken, so later state changes do not
                // render a second ad; any notification while the placement is not loaded closes
                // the popup.
                AdStateObservable.getInstance().deleteObserver(adObserver);

                Ad ad = AdLoader.getInstance()
                        .takeAd(WidgetAfterTaskActivity.this, placementId);
                onAdLoaded(ad);

            } else {
                Log2.debug(tag,
                        "ad not available, close");
                finish();
            }

        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The pop-up transition is applied as the activity opens.
        overridePendingTransition(ResourceIds.AnimRes.popup_bottom_in,
                ResourceIds.AnimRes.popup_bottom_out);

        setContentView(ResourceIds.LayoutRes.activity_widget_after_task);

        rebuildOptionMenu();

        ensureRebuildTask();
    }

    @Override
    protected void onDestroy() {
        // The observable is a shared instance and the anonymous observer refers to this activity,
        // so it is removed here even if it already removed itself; deleting an observer that is
        // not registered has no effect.
        AdStateObservable.getInstance().deleteObserver(adObserver);
        super.onDestroy();
    }

}
