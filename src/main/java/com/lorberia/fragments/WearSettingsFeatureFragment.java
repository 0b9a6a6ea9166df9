package com.lorberia.fragments;

import com.zenrivio.fragment.toolkit.MonoFeatureFragment;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.StateManager;

public class WearSettingsFeatureFragment extends MonoFeatureFragment {

	@Override
	public void onLicenseChanged() {

		super.onLicenseChanged();

		ConfigManager configManager = ConfigManager.getInstance(getActivity());

		final boolean disconnectFeatureEnabled = configManager
						.getBooleanConfig(ConfigManager.Configuration.WATCH_MANAGER_DISCONNECT);

		final boolean notificationFeatureEnabled = configManager
				.getBooleanConfig(ConfigManager.Configuration.WATCH_MANAGER_NOTIFICATION);

		final boolean alreadyConnected = StateManager.getInstance(getActivity())
				.isWatchConnectionOnce();

		//Check if wear settings should be enabled.
		if (( disconnectFeatureEnabled || notificationFeatureEnabled ) &&
				alreadyConnected ) {
			return;
		}

		//remove from display.
		setHidden(true);
	}
}
