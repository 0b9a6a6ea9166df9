package com.zenrivio.decor;

import android.view.View;
import android.view.ViewGroup;

/**
 * An activity whose window holds layered decor features: 0 is the content, higher ones lie above
 * it (5 the share panel, 6 the progress overlay).
 */
public interface DecorHost {
    void setDecorContentView(int featureId, View view);

    View inflateDecorContentView(int featureId, int layoutResId);

    void addDecorContentView(int featureId, View view, ViewGroup.LayoutParams params);

    void setDecorFeature(int feature);

    int getDecorFeature(int feature);

    View findDecorViewById(int id);
}
