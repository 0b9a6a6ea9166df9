/*
 * Settings entry fragment that refreshes the options menu when it becomes visible in
 * SettingsActivity and stays hidden until the user is registered. onVisibilityChanged rebuilds the
 * menu only when the change makes it visible, and onLicenseChanged defers to the base class only
 * when the user_registered preference is true.
 */
package com.ixsarix.fragments;

import android.support.v4.app.FragmentActivity;

import com.zenrivio.app.SettingsActivity;
import com.zenrivio.config.PreferenceUtils;
import com.zenrivio.fragment.toolkit.MonoFeatureFragment;

/**
 * Class to represent General Settings Screen content..
 */
public class GeneralSettingsEntryFragment extends MonoFeatureFragment {

    @Override
    public void onVisibilityChanged(boolean enabled) {
        super.onVisibilityChanged(enabled);

        FragmentActivity act = getActivity();
        // Other host activities get only the base visibility handling.
        if (act instanceof SettingsActivity && enabled)
        {
            SettingsActivity settingsActivity = (SettingsActivity)act;
            settingsActivity.rebuildOptionMenu();
        }
    }

    @Override
    public void onLicenseChanged() {
        // An unregistered user gets setHidden(true) in place of the base license handling.
        if( PreferenceUtils.getBoolean(getActivity(), "user_registered") ) {
            super.onLicenseChanged();
        } else {
            setHidden(true);
        }
    }

}
