package com.zenrivio.fragment.toolkit;

import com.zenrivio.riskrating.RiskLevel;

/**
 * A banner of a pane: an entry with a risk level that shows or hides itself.
 */
public class BannerFragment extends FeatureFragment {

    /**
     * Whether the user may dismiss the banner.
     */
    protected boolean dismissible = true;

    private RiskLevel riskLevel = RiskLevel.Info;

    public void setBannerHidden(boolean hidden) {
        setHidden(hidden);
    }

    public RiskLevel getRiskLevel() {
        return riskLevel;
    }

    public void setRiskLevel(RiskLevel level) {
        riskLevel = level;
    }
}
