package com.zenrivio.decor;

import android.app.Activity;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Keeps one layer per decor feature in the decor layout the host has set: each layer is made when
 * first used, in feature order, so a higher feature lies above a lower one.
 */
public class DecorDelegate {

    private final Activity host;
    private final ViewGroup root;
    private final SparseArray<ViewGroup> layers = new SparseArray<ViewGroup>();

    public DecorDelegate(Activity host) {
        this.host = host;
        ViewGroup content = (ViewGroup) host.findViewById(android.R.id.content);
        this.root = (ViewGroup) content.getChildAt(0);
    }

    private ViewGroup layer(int featureId) {
        ViewGroup layer = layers.get(featureId);
        if (layer == null) {
            layer = new FrameLayout(host);
            int index = 0;
            while (index < layers.size() && layers.keyAt(index) < featureId) {
                index++;
            }
            root.addView(layer, index, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            layers.put(featureId, layer);
        }
        layer.setVisibility(View.VISIBLE);
        return layer;
    }

    public void setFeatureView(int featureId, View view) {
        ViewGroup layer = layer(featureId);
        layer.removeAllViews();
        layer.addView(view);
    }

    public void setFeatureView(int featureId, View view, ViewGroup.LayoutParams params) {
        ViewGroup layer = layer(featureId);
        layer.removeAllViews();
        layer.addView(view, params);
    }

    public void addFeatureView(int featureId, View view, ViewGroup.LayoutParams params) {
        layer(featureId).addView(view, params);
    }

    public View inflateFeatureView(int featureId, int layoutResId) {
        ViewGroup layer = layer(featureId);
        layer.removeAllViews();
        LayoutInflater.from(host).inflate(layoutResId, layer, true);
        return layer.getChildAt(0);
    }

    /**
     * Clears the feature: its views are removed and its layer hidden.
     */
    public void setFeature(int feature) {
        ViewGroup layer = layers.get(feature);
        if (layer != null) {
            layer.removeAllViews();
            layer.setVisibility(View.GONE);
        }
    }

    /**
     * The number of views the feature holds; 0 when it is cleared or was never used.
     */
    public int getFeature(int feature) {
        ViewGroup layer = layers.get(feature);
        return (layer != null) ? layer.getChildCount() : 0;
    }

    /**
     * The layer of the feature, or null when it was never used.
     */
    public View findViewById(int featureId) {
        return layers.get(featureId);
    }
}
