/*
 * Fragment that, on resume, sends the user to activation, PIN creation or PIN entry at most once
 * per session, then either records success or calls requestRefresh. onResume starts the flow only
 * when no request is pending and the session start time is at or after pinTimestamp;
 * onActivityResult clears the pending flag and either stores a new pinTimestamp or sets
 * returnedFromPin. askingPin and pinTimestamp survive recreation through saved state,
 * returnedFromPin does not.
 */
package com.zenrivio.pinmanager;

import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.zenrivio.activitystack.ActivityStackDelegate;
import com.zenrivio.android.collect.UiThread;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.fragment.FragmentManagerEx;
import com.zenrivio.fragment.toolkit.SubPaneFragment;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.StateManager;
import com.ixsarix.utils.QuaveVexIntents;

public class PinProtectedSubPaneFragment extends SubPaneFragment {
	private boolean askingPin = false;
	/**
	 * Elapsed realtime of the last accepted result; 0 means none, so any session start time asks.
	 */
	private long pinTimestamp = 0;
	private boolean returnedFromPin = false;

	private void startPinFlow() {
		FragmentActivity activity = getActivity();
		if (ConfigManager.getInstance(activity).isActivationRequired()
				&& !StateManager.getInstance(activity).isActivated()) {
			startActivity(QuaveVexIntents.ACTIVATE_PHONE.getIntent(activity));
			// No result is requested on this path, so askingPin stays true and the refresh is
			// posted instead.
			resumeInBackground();
		} else {
			// is pin set or not
			if (TextUtils.isEmpty(StateManager.getInstance(activity).getUserPin())) { // empty or null
				// ask user to create a new pin
				startActivityForResult(QuaveVexIntents.SHOW_CREATE_PIN.getIntent(activity), 5);
			} else {
				// ask for existing pin
				startActivityForResult(QuaveVexIntents.SHOW_MAIN_MENU_ASK_PIN.getIntent(activity), 11);
			}
		}
	}

	private void resumeInBackground() {
		UiThread.post(new Runnable() {
			public void run() {
				try {
					PinProtectedSubPaneFragment.this.requestRefresh();
				} catch (Exception ex) {
					Log2.debug("PinProtectedSubPaneFragment", "onResume()", ex);
				}
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		if (returnedFromPin) {
			resumeInBackground();
		} else if (!askingPin) {
			ActivityStackDelegate delegate = new ActivityStackDelegate(getActivity());
			long sessionStartTime = delegate.getSessionStartTime();
			// Example: session started at 1000 ms and PIN accepted at 5000 ms gives 1000 < 5000,
			// so no new prompt; a session started at 9000 ms prompts again.
			if (sessionStartTime >= pinTimestamp) {
				askingPin = true;
				startPinFlow();
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// 5 and 11 are the request codes used in startPinFlow.
		if (5 == requestCode || 11 == requestCode) {
			askingPin = false; // done asking
			if (3 == resultCode || 999 == resultCode) {
				pinTimestamp = SystemClock.elapsedRealtime();
			} else {
				returnedFromPin = true;
				// When not resumed, returnedFromPin makes the next onResume post the refresh
				// instead.
				if (isResumed()) {
					requestRefresh();
				}
			}
		}
	}

	protected void requestRefresh() {
		FragmentManagerEx fmEx = getFragmentManagerEx();
		if (fmEx != null) {
			fmEx.popBackStackImmediateById(1, 1);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("mfe.pin_sp.askingPin", askingPin);
		outState.putLong("mfe.pin_sp.pinTS", pinTimestamp);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			askingPin = savedInstanceState.getBoolean("mfe.pin_sp.askingPin");
			pinTimestamp = savedInstanceState.getLong("mfe.pin_sp.pinTS");
		}
	}

}
