package com.zenrivio.fragment.toolkit;

import android.content.Context;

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
}
