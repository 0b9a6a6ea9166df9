package com.zenrivio.fragment.toolkit;

import android.view.View;

/**
 * An entry that also shows a status: onStatusVisibilityChanged tells when the status shows or
 * hides.
 */
public class StatusFeatureFragment extends FeatureFragment {

    public void setStatusVisibility(int visibility) {
        View view = getView();
        if (view != null && view.getVisibility() != visibility) {
            view.setVisibility(visibility);
            onStatusVisibilityChanged(visibility);
        }
    }

    protected void onStatusVisibilityChanged(int visibility) {
    }
}
