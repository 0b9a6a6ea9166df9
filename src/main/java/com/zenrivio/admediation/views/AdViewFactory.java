/*
 * Chooses and runs a concrete ad renderer for a loaded ad. render returns null when any argument
 * or required ad field is missing, the ad isn't loaded, or its type is neither 3 nor 5. Otherwise
 * createRenderer picks a renderer from the ad's recommended view types, and render passes it the
 * same arguments. The click listener held here is copied onto each renderer when it is created, so
 * setClickListener must run before render for clicks to reach it.
 */
package com.zenrivio.admediation.views;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.zenrivio.admediation.AdInfoImpl;
import com.zenrivio.android.diagnostics.Log2;

import java.util.Set;

public class AdViewFactory implements AdRenderer {

    /**
     * Passed to each renderer that createRenderer builds; null until setClickListener runs.
     */
    private View.OnClickListener clickListener;

    @Override
    public View render(Context context, ViewGroup parent, View convertView, AdInfoImpl ad, String displayPosition, Set<String> allowedTags) {

        if(context == null) return null;

        if(parent == null) return null;

        if(convertView == null) return null;

        if(ad == null) return null;

        if(!ad.isAdLoaded()) return null;

        if(ad.getPlacementId() == null || ad.getPlacementId().isEmpty()) return null;

        if(ad.getRecommendedViews() == null || ad.getRecommendedViews().isEmpty()) return null;



        Log2.debug("", " ad.getAdType : "+ad.getAdType());

        if(!(ad.getAdType() == 3 || ad.getAdType() == 5)) return null;

        if(ad.getAdBundle() == null) return null;

        AdRenderer renderer = createRenderer(ad);

        if(renderer == null) return null;

        return renderer.render(context,parent,convertView,ad,displayPosition,allowedTags);
    }

    @Override
    public void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * Checks view types in a fixed priority, so a set holding both SUPPORTED_VIEW_TYPE_DISCOVER
     * and FAN_NATIVE_SINGLE_AD_TEMPLATE gets FacebookNativeRenderer. Returns null when none of the
     * five listed types is present, and render then returns null.
     */
    public AdRenderer createRenderer(AdInfoImpl ad) {
        final Set<AdView.Type> adTypes = ad.getRecommendedViews();

        AdRenderer renderer = null;
        // check our native list variant first
        if(adTypes.contains(AdView.Type.FAN_NATIVE_SINGLE_AD_TEMPLATE) ||
                adTypes.contains(AdView.Type.FAN_CUSTOM_SINGLE_AD_TEMPLATE) ||
                adTypes.contains(AdView.Type.SUPPORTED_VIEW_TYPE_NOTIFICATION)) {
            renderer = new FacebookNativeRenderer();
            renderer.setClickListener(clickListener);
        }

        else if(adTypes.contains(AdView.Type.SUPPORTED_VIEW_TYPE_DISCOVER)) {
            renderer = new TwoClickAdRenderer();
            renderer.setClickListener(clickListener);
        }

        else if(adTypes.contains(AdView.Type.SUPPORTED_VIEW_TYPE_FB_ICON)){
            renderer = new FirstClickAdRenderer();
            renderer.setClickListener(clickListener);
        }

        return renderer;
    }

}
