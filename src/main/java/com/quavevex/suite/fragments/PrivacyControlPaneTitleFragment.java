/*
 * Hides or shows the title group on each resume. It is shown only while attached to an activity
 * and either the base class wants it, or feature "aa" and device control are both enabled.
 */
package com.quavevex.suite.fragments;

import android.app.Activity;

import com.zenrivio.license.FeatureChecker;
import com.zenrivio.devicecontrol.manager.DeviceControlManager;
import com.zenrivio.fragment.toolkit.ListGroupFragment;

public class PrivacyControlPaneTitleFragment extends ListGroupFragment {
	@Override
	public void onResume() {
		super.onResume();
		setHidden(!shouldDisplayTitle());
	}

	@Override
	protected boolean shouldDisplayTitle() {
		Activity activity = getActivity();
		// && binds tighter than ||, so this reads super || (feature && deviceControl). When the
		// fragment is detached the result is false and the title is hidden.
		return activity != null ? super.shouldDisplayTitle() || new FeatureChecker(activity.getApplicationContext(), "aa").isEnabled() && DeviceControlManager
				.getInstance(activity.getApplicationContext()).isEnabled() : false;
	}
}
