/*
 * A settings entry that rebuilds the host settings menu each time it becomes visible, and on
 * license changes stays hidden until the user is registered.
 */
package com.ixsarix.fragments;

import android.support.v4.app.FragmentActivity;

import com.zenrivio.app.SettingsActivity;
import com.zenrivio.config.PreferenceUtils;
import com.zenrivio.fragment.toolkit.MonoFeatureFragment;

public class MDSettingsEntryFragment extends
		MonoFeatureFragment {
	@Override
	public void onVisibilityChanged(boolean visible) {
		super.onVisibilityChanged(visible);
		FragmentActivity activity = getActivity();

		if (activity instanceof SettingsActivity) {
			if (visible) {
				((SettingsActivity) activity).rebuildOptionMenu();
			}
		}
	}

	/**
	 * Unregistered users get the entry hidden instead of the inherited license handling.
	 */
	@Override
	public void onLicenseChanged() {
		if (PreferenceUtils.getBoolean(getActivity(), "user_registered")) {
			super.onLicenseChanged();
		} else {
			setHidden(true);
		}
	}
}
