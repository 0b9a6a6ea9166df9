/*
 * Decides during startup whether to show the What's New screen, and ends by calling finishTask
 * either directly or after that screen returns. A first launch records the current version without
 * showing anything. Later launches show the screen when no version was stored or when
 * compareVersion of the stored version against the current one is positive, saving the current
 * version first.
 */
package com.zenrivio.activation.fragments;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.fragment.toolkit.TaskFragment;
import com.zenrivio.product.ProductInfo;
import com.zenrivio.utils.AppVersionNumber;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.StateManager;
import com.ixsarix.utils.QuaveVexIntents;

public class WhatsNewTaskFragment extends TaskFragment {

	/**
	 * Matched in onActivityResult so that only this screen's result finishes the task.
	 */
	private static final int RC_WHATS_NEW = 1051;

	private void showWhatsNew() {
		Activity activity = getActivity();
		Intent i = QuaveVexIntents.SHOW_WHATS_NEW.getIntent(activity);
		startActivityForResult(i, RC_WHATS_NEW);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The result code and data are ignored; any return from this screen ends the task.
		if (requestCode == RC_WHATS_NEW) {
			finishTask();
		}
	}

	@Override
	public void runTask() {
		Activity activity = getActivity();
		boolean isFeatureEnabled = ConfigManager.getInstance(activity).isWhatsNewEnabled();
		if (Log2.isLoggable("WhatsNewFragment", Log.WARN)) {
			Log2.debug("WhatsNewFragment", "WhatsNew, feature enabled = " + isFeatureEnabled);
		}

		if (isFeatureEnabled) {
			boolean isFreshInstall = StateManager.getInstance(activity).isFreshInstallation();
			if (Log2.isLoggable("WhatsNewFragment", Log.WARN)) {
				Log2.debug("WhatsNewFragment", "WhatsNew, fresh install = " + isFreshInstall);
			}

			if (!isFreshInstall) {
				String oldVersion = StateManager.getInstance(activity).getVersionName();
				String curVersion = ProductInfo.getString(activity, "product_fullVersion");
				boolean isEmpty = TextUtils.isEmpty(oldVersion);

				if (Log2.isLoggable("WhatsNewFragment", Log.DEBUG)) {
					Log2.debug("WhatsNewFragment", "WhatsNew, old version = " + oldVersion);
					Log2.debug("WhatsNewFragment", "WhatsNew, cur version = " + curVersion);
				}
				AppVersionNumber av1 = null, av2 = null;
				// Versions are parsed only when a stored one exists; the || below short-circuits,
				// so the null objects are never used when it is empty.
				if(!isEmpty){
				    av1 = new AppVersionNumber(oldVersion);  
				    av2 = new AppVersionNumber(curVersion); 
		        }
				
				if (isEmpty || (av1.compareVersion(av2) > 0)) {						
				    StateManager.getInstance(activity).setVersionName(curVersion);
					showWhatsNew();
				} else {
					finishTask();
				}
			} else {
				// First launch: the flag is cleared and the current version recorded, so the next
				// launch compares against it.
				StateManager.getInstance(activity).setFreshInstallation(false);
				StateManager.getInstance(activity).setVersionName(ProductInfo.getString(activity, "product_fullVersion"));
				finishTask();
			}
		} else {
			finishTask();
		}
	}
}
