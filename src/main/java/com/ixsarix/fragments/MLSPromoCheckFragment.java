/*
 * A task that moves the stored promotion display state forward once per run and then finishes the
 * task. It reads the state, launch count and displayed count from AppConfigStore, limits from
 * ConfigManager, and scan, flex and version data from ProtectionStatus, then writes the new state
 * and counts back. runTask does nothing without an attached activity.
 */
package com.ixsarix.fragments;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.fragment.toolkit.TaskFragment;
import com.zenrivio.utils.AppVersionNumber;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.dataStorage.AppConfigStore;
import com.ixsarix.licensing.ProtectionStatus;

public class MLSPromoCheckFragment extends TaskFragment {
	private final String logTag = MLSPromoCheckFragment.class.getSimpleName();

	public ProtectionStatus getPromoState() {
		return ProtectionStatus.getInstance(getActivity());
	}

	/**
	 * Steps the stored state: 0 moves to 1 when the stored version compares higher or launches
	 * reach the first-count limit, 3 moves to 4 once launches reach the trigger gap, and 2 moves
	 * to 3 with the launch count reset to 1 and the displayed count raised. Example: state 3,
	 * stored launch count 4 and trigger gap 5 give launch count 5 and state 4.
	 */
	public void computeDisplayState(Context context) {
		ConfigManager configStore = getConfigManager(context);
		ProtectionStatus state = getPromoState();

		boolean isScanActive = state.isScanActive();
		AppConfigStore appStore = AppConfigStore.getInstance(context);

		int mlsDisplayState = appStore.getMlsPromoState();

		int launchCount = appStore.getMlsPromoLaunchCount();

		int mlsDisplayCount = configStore.getMlsDisplayCount();

		if (Log2.isLoggable(logTag, Log.DEBUG)) {
			Log2.debug(logTag, "mlsDisplayCount  = " + mlsDisplayCount);
		}

		boolean isFlexUser = state.isFlexUser();
		int mlsPromoDisplayCount = appStore.getMlsPromoDisplayedCount();

		if (Log2.isLoggable(logTag, Log.DEBUG)) {
			Log2.debug(logTag, "mlsPromoDisplayCount  = "
					+ mlsPromoDisplayCount);
		}

		// A parked state 5 can be revived to 4 while the display quota is not used up, either by
		// the version comparison below or by forced registration with no stored version.
		if (mlsPromoDisplayCount < mlsDisplayCount
				&& mlsDisplayState == 5) {

			String appVersion = appStore.getVersionName();
			String productVersion = state.getProductVersion();
			AppVersionNumber oldVersion = new AppVersionNumber(appVersion);
			AppVersionNumber curVersion = new AppVersionNumber(productVersion);
			boolean registrationForced = configStore
					.getBooleanConfig(ConfigManager.Configuration.FORCE_REGISTRATION);

			if (Log2.isLoggable(logTag, Log.DEBUG)) {
				Log2.debug(logTag, "Old Version " + oldVersion
						+ " Current Version = " + curVersion);
			}

			/*
			 * The stored version is newer than the product version: give the
			 * promotion one more chance.
			 */
			if (!TextUtils.isEmpty(appVersion)
					&& !TextUtils.isEmpty(productVersion)
					&& oldVersion.compareVersion(curVersion) > 0) {
				if (Log2.isLoggable(logTag, Log.DEBUG)) {
					Log2.debug(logTag, "Upgrade handling");
				}

				mlsDisplayState = 4;
			}

			else if (registrationForced && TextUtils.isEmpty(appVersion)) {
				mlsDisplayState = 4;
			}
		}

		// Store the display state and launch count for next time around
		if (isScanActive
				|| isFlexUser
				|| mlsDisplayState == 5
				|| mlsDisplayCount <= 0
				|| mlsPromoDisplayCount >= mlsDisplayCount) {
			// Parks at 5 without touching the launch count when a scan is active, the user is
			// flex, the state is already 5, the display limit is zero or less, or the quota is
			// reached.
			mlsDisplayState = 5;
		}

		else {
			int mlsFirstCount = configStore.getMlsFirstCount();
			if (Log2.isLoggable(logTag, Log.DEBUG)) {
				Log2.debug(logTag, "mlsFirstCount  = " + mlsFirstCount);
			}
			int mlsTriggerDiff = configStore.getMlsTriggerDiff();

			if (Log2.isLoggable(logTag, Log.DEBUG)) {
				Log2.debug(logTag, "mlsTriggerDiff  = " + mlsTriggerDiff);
			}
			// The count rises before the transitions read it, so a first-count limit of 3 is met
			// on the third run from a stored 0.
			launchCount++;

			if (mlsDisplayState == 0) {

				String appVersion = appStore.getVersionName();
				String productVersion = state.getProductVersion();
				AppVersionNumber oldVersion = new AppVersionNumber(appVersion);
				AppVersionNumber curVersion = new AppVersionNumber(
						productVersion);

				if (!TextUtils.isEmpty(appVersion)
						&& !TextUtils.isEmpty(productVersion)
						&& oldVersion.compareVersion(curVersion) > 0) {
					mlsDisplayState = 1;
				} else if (launchCount >= mlsFirstCount) {
					mlsDisplayState = 1;
				}
			} else if (mlsDisplayState == 3) {
				if (launchCount >= mlsTriggerDiff) {
					mlsDisplayState = 4;
				}
			} else if (mlsDisplayState == 2) {
				launchCount = 1;

				mlsDisplayState = 3;
				mlsPromoDisplayCount++;
				appStore.setMlsPromoDisplayedCount(mlsPromoDisplayCount);
			}

			appStore.setMlsPromoLaunchCount(launchCount);
		}

		if (Log2.isLoggable(logTag, Log.DEBUG)) {
			Log2.debug(logTag, "mlsDisplayState  = " + mlsDisplayState);
		}

		// The state is written on every path, and only then does finishTask end the task.
		appStore.setMlsPromoState(mlsDisplayState);
		finishTask();

	}
	
	public ConfigManager getConfigManager(Context context){
		return ConfigManager.getInstance(context);
	}

	@Override
	public void runTask() {
		FragmentActivity activity = getActivity();

		if (activity != null) {
			computeDisplayState(activity);
		}
	}

}
