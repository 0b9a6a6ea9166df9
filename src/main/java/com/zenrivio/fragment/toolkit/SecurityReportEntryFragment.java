package com.zenrivio.fragment.toolkit;

import android.view.View;

/**
 * An entry of the security report: it may be shown disabled (greyed, not selectable) and is
 * refreshed from its licence state.
 */
public class SecurityReportEntryFragment extends FeatureFragment {

    private boolean disabled = false;

    public boolean isViewAvailable() {
        return isAdded() && getView() != null;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
        refresh();
    }

    @Override
    public boolean isActionEnabled() {
        return !disabled && super.isActionEnabled();
    }

    public void setVisibility(int visibility) {
        View view = getView();
        if (view != null) {
            view.setVisibility(visibility);
        }
    }

    @Override
    public void onLicenseChanged() {
        super.onLicenseChanged();
        setDisabled(!isFeatureEnabled());
    }

    /**
     * Redraws the entry: its icon after the licence, and greyed while disabled.
     */
    public void refresh() {
        if (isViewAvailable()) {
            updateFeature(!disabled && isFeatureEnabled());
            getView().setEnabled(!disabled);
            getView().setAlpha(disabled ? 0.5f : 1f);
        }
    }
}
