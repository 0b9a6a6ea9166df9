/*
 * Startup task that diverts to the main-menu PIN prompt when PIN features are enabled and the PIN
 * activity reports itself present. In that case it finishes the host activity; otherwise it just
 * completes the task. When detached it does neither.
 */
package com.ixsarix.fragments;

import android.app.Activity;

import com.zenrivio.app.GuideIntentFactory;
import com.zenrivio.fragment.toolkit.TaskFragment;
import com.zenrivio.pinmanager.MainMenuPinActivity;
import com.ixsarix.dataStorage.AppConfigStore;
import com.ixsarix.utils.QuaveVexIntents;

public class PINCheckTaskFragment extends TaskFragment {

	@Override
	public void runTask() {
		Activity activity = getActivity();
		if (activity != null){
			AppConfigStore configStore = AppConfigStore.getInstance(activity);
			if ((configStore.isActivationEnablePinFeatures()) && (MainMenuPinActivity.isActivityPresent())) {
				startActivity(GuideIntentFactory.createIntent(
					activity, QuaveVexIntents.SHOW_MAIN_MENU_ASK_PIN.toString()));
				// In this branch finishTask is not called; the host activity is finished instead.
				activity.finish();
				
			}else{
				finishTask();
			}
		}
	}
}
