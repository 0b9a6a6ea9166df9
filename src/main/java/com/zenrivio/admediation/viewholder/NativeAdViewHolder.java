/*
 * Binds a com.facebook.ads NativeAd into a RecyclerView card. The constructor looks up the card's
 * views and collects the title, body, cover media and call-to-action into clickableViews.
 * bindNativeAd hands that list to AdUtils.layoutNativeAdWhenDrawn along with the item view.
 * showLoading shows a spinner in the placeholder while the ad container is hidden, bindNativeAd
 * swaps the two, and hideAd hides both and the whole item.
 */
package com.zenrivio.admediation.viewholder;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.ads.AdChoicesView;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.zenrivio.admediation.R;
import com.zenrivio.admediation.utils.AdUtils;

import java.util.ArrayList;
import java.util.List;

public class NativeAdViewHolder extends RecyclerView.ViewHolder {

    private final String TAG = NativeAdViewHolder.class.getSimpleName();
    private TextView titleView;
    private TextView bodyView;
    private MediaView coverMedia;
    private TextView callToActionView;

    private ImageView placeholderView;
    private LinearLayout adChoicesContainer;
    private LinearLayout adContainer;
    /**
     * Filled once in the constructor; the placeholder and AdChoices container are not in it.
     */
    private List<View> clickableViews = new ArrayList<View>();

    public NativeAdViewHolder(View itemView) {
        super(itemView);
        titleView = (TextView) findView(R.id.title, itemView);
        registerClickable(titleView);

        bodyView = (TextView) findView(R.id.native_ad_body, itemView);
        registerClickable(bodyView);

        coverMedia = (MediaView) findView(R.id.coverimage, itemView);
        registerClickable(coverMedia);

        placeholderView = (ImageView) findView(R.id.coverimage_placeholder, itemView);

        callToActionView = (TextView) findView(R.id.native_ad_call_to_action, itemView);
        registerClickable(callToActionView);

        adChoicesContainer = (LinearLayout) findView(R.id.native_ad_adChoice, itemView);

        adContainer = (LinearLayout) findView(R.id.fb_ad, itemView);
    }

    public ImageView getPlaceholderView() {
        return placeholderView;
    }

    public TextView getCallToActionView() {
        return callToActionView;
    }

    public LinearLayout getAdChoicesContainer() {
        return adChoicesContainer;
    }

    public MediaView getCoverMedia() {
        return coverMedia;
    }

    public LinearLayout getAdContainer() {
        return adContainer;
    }

    public View getItemView() {
        return this.itemView;
    }

    public void showLoading() {
        getPlaceholderView().setVisibility(View.VISIBLE);
        getAdContainer().setVisibility(View.GONE);
        getPlaceholderView().setImageResource(R.drawable.progressbar_animation);
        // The cast needs progressbar_animation to resolve to an AnimationDrawable.
        AnimationDrawable spinner =
          (AnimationDrawable) getPlaceholderView().getDrawable();
        if (!spinner.isRunning()) {
            spinner.start();
        }
    }

    public void hideAd() {
        getPlaceholderView().setVisibility(View.GONE);
        getAdContainer().setVisibility(View.GONE);
        // Replaces the item's params with wrap-content and zero margins before hiding it, so the
        // card no longer carries its layout margins.
        ViewGroup.LayoutParams cardParams = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
          ViewGroup.LayoutParams.WRAP_CONTENT);
        ((RecyclerView.LayoutParams) cardParams).setMargins(0, 0, 0, 0);
        getItemView().setLayoutParams(cardParams);
        getItemView().setVisibility(View.GONE);
    }

    public View findView(int id, View view) {
        return view.findViewById(id);
    }

    public void registerClickable(View view) {
        // List.contains compares with equals, which for views is identity, so registering a view
        // twice keeps one entry.
        if (!clickableViews.contains(view)) {
            clickableViews.add(view);
        }
    }

    public void bindNativeAd(NativeAd nativeAd, Context context, int priority) {
        // Ends the loading state from showLoading by hiding the placeholder and showing the ad
        // container.
        getPlaceholderView().setVisibility(View.GONE);
        getAdContainer().setVisibility(View.VISIBLE);

        getCallToActionView().setVisibility(View.VISIBLE);

        getTitleView().setText(nativeAd.getAdvertiserName());
        getCallToActionView().setText(nativeAd.getAdCallToAction());

        // Trim long bodies to 72 characters, cut back to the last whole word
        String mNativeBodyText = nativeAd.getAdBodyText();
        // An empty body clears the body view's text.
        if (!TextUtils.isEmpty(mNativeBodyText)) {
            // For example, a 100-character body is cut to 72. If its last space is at index 65,
            // the result is the first 65 characters plus "...", 68 in all. With no space, the 72
            // characters stay with no ellipsis. Bodies of 72 characters or fewer are untouched.
            if (mNativeBodyText.length() > 72) {
                mNativeBodyText = mNativeBodyText.substring(0, 72);
                if (mNativeBodyText.contains(" ")) {
                    mNativeBodyText = mNativeBodyText.substring(0, mNativeBodyText.lastIndexOf(" "))
                      + "...";
                }
            }
            getBodyView().setText(mNativeBodyText);
        } else {
            getBodyView().setText("");
        }

        AdChoicesView adChoicesView = new AdChoicesView(context, nativeAd, true);
        // Clearing first keeps a recycled holder from stacking one AdChoices view per bind.
        getAdChoicesContainer().removeAllViews();
        getAdChoicesContainer().addView(adChoicesView);

        AdUtils adUtils = new AdUtils();

        try {
            // Any exception from this call is swallowed, leaving the text and AdChoices views
            // already bound.
            adUtils.layoutNativeAdWhenDrawn(context, (ViewGroup) getItemView(), nativeAd,
              getItemView(),
              getCoverMedia(),
              clickableViews);
        } catch (Exception ignore) {

        }
    }

    public TextView getTitleView() {
        return titleView;
    }

    public TextView getBodyView() {
        return bodyView;
    }
}
