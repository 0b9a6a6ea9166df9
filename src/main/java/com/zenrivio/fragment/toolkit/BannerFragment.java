package com.zenrivio.fragment.toolkit;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zenrivio.resources.ResourceIds;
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

    /**
     * The banner's close button (id close in its layout), shown while the banner is dismissible.
     */
    protected View closeButton = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        closeButton = (view != null) ? view.findViewById(ResourceIds.IdRes.close) : null;
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        closeButton = view.findViewById(ResourceIds.IdRes.close);
        if (closeButton != null) {
            closeButton.setVisibility(dismissible ? View.VISIBLE : View.GONE);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBannerClosed();
                }
            });
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Called with the state saved by onSaveInstanceState (null on a first start).
     */
    public void onRestoreInstanceState(Bundle savedInstanceState) {
    }

    /**
     * The user closed the banner: it hides.
     */
    protected void onBannerClosed() {
        setBannerHidden(true);
    }

    public void setClosable(boolean closable) {
        dismissible = closable;
        if (closeButton != null) {
            closeButton.setVisibility(closable ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Shows (View.VISIBLE) or hides the banner.
     */
    public void setBannerVisibility(int visibility) {
        setBannerHidden(visibility != View.VISIBLE);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        onVisibilityChanged(hidden ? View.GONE : View.VISIBLE);
    }

    /**
     * Called when the banner is shown (View.VISIBLE) or hidden.
     */
    protected void onVisibilityChanged(int visibility) {
    }

    /**
     * Whether the banner warns: its level is then Risk, else Safe.
     */
    protected boolean warning = false;

    /**
     * Shows the banner as a warning or not: the icon's drawable level is the level's ordinal.
     */
    public void setWarning(boolean warning) {
        this.warning = warning;
        setRiskLevel(warning ? RiskLevel.Risk : RiskLevel.Safe);
        View view = getView();
        if (view != null && view.findViewById(android.R.id.icon) instanceof ImageView) {
            ((ImageView) view.findViewById(android.R.id.icon)).setImageLevel(getRiskLevel().ordinal());
        }
    }
}
