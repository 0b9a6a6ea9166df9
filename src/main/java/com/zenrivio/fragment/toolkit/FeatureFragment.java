package com.zenrivio.fragment.toolkit;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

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
}
