package com.zenrivio.fragment.toolkit;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenrivio.license.FeatureChecker;
import com.zenrivio.resources.ResourceIds.LayoutRes;

/**
 * An entry of a pane: an icon, a title and a summary; selecting it takes its primary action. Its
 * tag gives android:title, android:summary, android:icon and the licence "feature".
 */
public class FeatureFragment extends EntryFragment {

    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    /**
     * The licence feature the entry belongs to; null for none.
     */
    protected String featureName = null;

    protected int iconId = 0;

    /**
     * The icon shown while the feature is not enabled; 0 keeps iconId.
     */
    protected int disabledIconId = 0;

    @Override
    protected void onInitializeAttributes(Context context) {
        super.onInitializeAttributes(context);
        layoutResId = LayoutRes.feature_entry;
    }

    @Override
    public void onInflate(Context context, AttributeSet attrs, Bundle savedInstanceState) {
        super.onInflate(context, attrs, savedInstanceState);
        int icon = attrs.getAttributeResourceValue(ANDROID_NS, "icon", 0);
        if (icon != 0) {
            iconId = icon;
        }
        String feature = attrs.getAttributeValue(null, "feature");
        if (feature != null) {
            featureName = feature;
        }
        enabledSummary = tagText(context, attrs, "enabledSummary");
        disabledSummary = tagText(context, attrs, "disabledSummary");
        upgradeSummary = tagText(context, attrs, "upgradeSummary");
        activationSubtitle = tagText(context, attrs, "activationSubtitle");
        reminderIndicator = attrs.getAttributeResourceValue(null, "reminderIndicator", 0);
    }

    public String getFeatureName() {
        return featureName;
    }

    /**
     * True when the entry's licence feature is enabled, or it has none.
     */
    public boolean isFeatureEnabled() {
        Context context = getActivity();
        // The licence feature is the field; getFeatureName may give an entry's report name instead.
        String feature = featureName;
        return feature == null || (context != null && new FeatureChecker(context, feature).isEnabled());
    }

    @Override
    public void onResume() {
        super.onResume();
        updateFeature(isFeatureEnabled());
    }

    /**
     * Shows the entry as enabled or not: the icon follows the licence state.
     */
    protected void updateFeature(boolean enabled) {
        View view = getView();
        if (view != null) {
            ImageView icon = (ImageView) view.findViewById(android.R.id.icon);
            int res = (!enabled && disabledIconId != 0) ? disabledIconId : iconId;
            if (icon != null && res != 0) {
                icon.setImageResource(res);
            }
        }
    }

    @Override
    public boolean onActionSelected() {
        return onPrimaryAction();
    }

    /**
     * The entry's action when selected; the default opens its pane or its action.
     */
    public boolean onPrimaryAction() {
        return super.onActionSelected();
    }

    /**
     * Whether the entry's action needs the permissions of getRequiredPermissions.
     */
    protected boolean permissionRequired = false;

    public String[] getRequiredPermissions() {
        return null;
    }

    public CharSequence getTitle() {
        return title;
    }

    /**
     * Asks for the entry's missing permissions; the default goes on at once.
     */
    protected void checkPermissions() {
        proceedAfterPermissionCheck();
    }

    /**
     * Takes the entry's action once its permissions are settled.
     */
    protected void proceedAfterPermissionCheck() {
        onActionSelected();
    }

    /**
     * The summaries shown while the feature is enabled, disabled, or offered as an upgrade, and
     * the subtitle before activation: the tag's enabledSummary, disabledSummary, upgradeSummary
     * and activationSubtitle.
     */
    protected CharSequence enabledSummary = null;

    protected CharSequence disabledSummary = null;

    protected CharSequence upgradeSummary = null;

    protected CharSequence activationSubtitle = null;

    /**
     * The indicator image shown while a reminder is due (the tag's reminderIndicator).
     */
    protected int reminderIndicator = 0;

    private static CharSequence tagText(Context context, AttributeSet attrs, String name) {
        int res = attrs.getAttributeResourceValue(null, name, 0);
        return (res != 0) ? context.getText(res) : attrs.getAttributeValue(null, name);
    }

    /**
     * Shows the subtitle below the summary (android:id/text2), when the layout has one.
     */
    protected void setSubtitle(CharSequence text) {
        View view = getView();
        if (view != null && view.findViewById(android.R.id.text2) instanceof TextView) {
            ((TextView) view.findViewById(android.R.id.text2)).setText(text);
        }
    }

    /**
     * Shows the indicator image (android:id/icon2), when the layout has one.
     */
    protected void setIndicator(int resId) {
        View view = getView();
        if (view != null && view.findViewById(android.R.id.icon2) instanceof ImageView) {
            ((ImageView) view.findViewById(android.R.id.icon2)).setImageResource(resId);
        }
    }

    /**
     * The entry's own key (e.g. "mlspromo"), set by the entry in onInitializeAttributes; null for none.
     */
    protected String featureKey = null;
}
