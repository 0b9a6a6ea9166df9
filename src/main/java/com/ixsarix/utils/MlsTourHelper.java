/*
 * Decides whether to show the quick tour for the MLS feature and launches it. shouldShowMlsTour
 * returns true only when the config asks for the tour, the tour is not completed, the device is
 * supported, and either the tour has not started or the config forces it. launchMlsQuickTour marks
 * the tour as started before launching it, so later checks return false unless the tour is forced.
 */
package com.ixsarix.utils;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.StateManager;

public class MlsTourHelper {
	public static boolean shouldShowMlsTour(Activity activity) {
		ConfigManager manager = ConfigManager.getInstance(activity);
		boolean shouldShowMLSTour = manager.shouldShowMlsTour();
		if (Log2.isLoggable("MLSTourHelper", Log.DEBUG)) {
			Log2.debug("MLSTourHelper", "MLS, shouldShowMLSTour = " + shouldShowMLSTour);
		}
		if (shouldShowMLSTour) {
			boolean tourCompleted = StateManager.getInstance(activity).isMlsQuickTourCompleted();
			if (Log2.isLoggable("MLSTourHelper", Log.DEBUG)) {
				Log2.debug("MLSTourHelper", "MLS, tourCompleted = " + tourCompleted);
			}
			if (!tourCompleted) {
				if (CommonPhoneUtils.isSupportedDevice(activity)) {
					boolean shouldForceTour = manager.shouldForceMlsTour();
					boolean tourStarted = StateManager.getInstance(activity).isMlsQuickTourStarted();
					if (Log2.isLoggable("MLSTourHelper", Log.DEBUG)) {
						Log2.debug("MLSTourHelper", "MLS, tourStarted = " + tourStarted + ", shouldForceTour = " + shouldForceTour);
					}
					// The force flag reshows a tour that was started but never completed; a
					// completed tour is never shown again.
					if (!tourStarted || shouldForceTour) {
						return true;
					}
				}
			}
		}
		return false;
	}
	
	public static void launchMlsQuickTour(Activity activity) {
		// Marked as started before the activity opens, so the flag is already set even if the user
		// leaves the tour at once.
		StateManager.getInstance(activity).setMlsQuickTourStarted(true);
		Intent mlsQuickTourIntent = QuaveVexIntents.SHOW_MLS_QUICKTOUR.getIntent(activity);
		mlsQuickTourIntent.putExtra("INTENT_EXTRA_MLS_TOUR", 1);
		mlsQuickTourIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		// The result arrives in the caller's onActivityResult with request code 5051.
		activity.startActivityForResult(mlsQuickTourIntent, 5051);
	}

	/** Whether the MLS feature (and so its tour) is on in this build's configuration. */
	public static boolean isMlsEnabled(Activity activity) {
		return ConfigManager.getInstance(activity).isMLSEnabled();
	}
}
