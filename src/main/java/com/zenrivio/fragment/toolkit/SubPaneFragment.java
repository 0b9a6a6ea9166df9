package com.zenrivio.fragment.toolkit;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.zenrivio.license.FeatureChecker;
import com.zenrivio.utils.PermissionUtil;

/**
 * A pane that a pane screen shows on request (popPane), found by its tag.
 */
public class SubPaneFragment extends PaneFragment {

    /**
     * The pane's title.
     */
    public CharSequence getTitle() {
        return title;
    }

    /**
     * The licence features that the pane shows; their registered permissions are the pane's.
     */
    protected String[] getFeatureNames() {
        return new String[0];
    }

    /**
     * The runtime permissions of the pane's enabled features that are not granted yet.
     */
    public String[] getMissingPermissions() {
        Context context = getActivity();
        return context == null ? new String[0] : PermissionUtil.filterUsablePermissions(context, getFeatureNames());
    }

    public boolean isSystemSettingsPermissionMissing() {
        Context context = getActivity();
        return context != null && PermissionUtil.anyWriteSettingsMissing(context, getFeatureNames());
    }

    /**
     * The licence feature of the pane, and that of its entry on the main page.
     */
    protected String feature = null;

    protected String mainPageFeature = null;

    /**
     * Shows a new fragment of this class in the container (the screen's content when the screen
     * has none), on the back stack under backStackName.
     */
    protected void showSubPane(FragmentManager fm, String className, int containerId, Bundle args, String tag,
            String backStackName) {
        int container = (getActivity().findViewById(containerId) != null) ? containerId : android.R.id.content;
        fm.beginTransaction().replace(container, Fragment.instantiate(getActivity(), className, args), tag)
                .addToBackStack(backStackName).commitAllowingStateLoss();
    }

    /**
     * The runtime permissions of the pane's features, granted or not.
     */
    public String[] getRequiredPermissions() {
        Context context = getActivity();
        return context == null ? new String[0] : PermissionUtil.getFeaturePermissions(context, getFeatureNames());
    }

    /**
     * Whether a feature of the pane needs drawing over other apps, which is not allowed yet.
     */
    public boolean needsDrawOverAppsPermission() {
        Context context = getActivity();
        return context != null && PermissionUtil.anyOverlayMissing(context, getFeatureNames());
    }

    /**
     * True when the pane's licence feature is enabled, or it has none.
     */
    public boolean isFeatureEnabled() {
        Context context = getActivity();
        return feature == null || (context != null && new FeatureChecker(context, feature).isEnabled());
    }
}
