package com.zenrivio.fragment.toolkit;

import android.view.View;
import android.widget.ImageView;

import com.zenrivio.riskrating.RiskLevel;
import com.zenrivio.riskrating.RiskRatingManager;

/**
 * An entry that also shows a status: a risk level, rated in the RiskRatingManager while the entry
 * lives, and hooks for resuming while its feature is enabled, hiding and user visibility.
 * onStatusVisibilityChanged tells when the status shows or hides.
 */
public class StatusFeatureFragment extends FeatureFragment {

    private RiskLevel riskLevel = null;
    private String riskUri = null;

    public RiskLevel getRiskLevel() {
        return riskLevel;
    }

    /**
     * Shows the level (the icon's drawable level is its ordinal) and rates it in the
     * RiskRatingManager.
     */
    public void setRiskLevel(RiskLevel level) {
        riskLevel = level;
        View view = getView();
        if (view != null && view.findViewById(android.R.id.icon) instanceof ImageView) {
            ((ImageView) view.findViewById(android.R.id.icon)).setImageLevel(level.ordinal());
        }
        if (getActivity() != null) {
            RiskRatingManager manager = RiskRatingManager.getInstance(getActivity());
            if (riskUri == null) {
                riskUri = "feature." + getClass().getName() + "." + hashCode();
                manager.addUri(riskUri);
            }
            manager.rateUri(riskUri, level);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (isFeatureEnabled()) {
            onFeatureResume();
        }
    }

    /**
     * Called on resume while the feature is enabled.
     */
    public void onFeatureResume() {
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        onHiddenStateChanged(hidden);
    }

    protected void onHiddenStateChanged(boolean hidden) {
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        onUserVisibleChanged(isVisibleToUser);
    }

    public void onUserVisibleChanged(boolean visible) {
    }

    @Override
    public void onDestroy() {
        if (riskUri != null && getActivity() != null) {
            RiskRatingManager.getInstance(getActivity()).removeUri(riskUri);
            riskUri = null;
        }
        super.onDestroy();
    }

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
