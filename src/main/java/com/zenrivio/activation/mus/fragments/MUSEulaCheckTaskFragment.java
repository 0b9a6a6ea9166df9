/*
 * Finishes a silent EULA step: it writes false through RegPolicyManager's setEulaAccepted and then
 * ends the task.
 */
package com.zenrivio.activation.mus.fragments;

import android.util.Log;

import com.zenrivio.android.diagnostics.Tracer;
import com.zenrivio.fragment.toolkit.TaskFragment;
import com.zenrivio.registration.storage.RegPolicyManager;

public class MUSEulaCheckTaskFragment extends TaskFragment {
	private static final String TAG = MUSEulaCheckTaskFragment.class
			.getSimpleName();

	public void acceptEulaSilently() {
		try {
			if (Tracer.isLoggable(TAG, Log.DEBUG)) {
				Tracer.d(TAG, "MUS Accept eula silently enabled so accepting");
			}
			
			RegPolicyManager regPolicyManager = RegPolicyManager.getInstance(getContext());
			regPolicyManager.setEulaAccepted(false);
		} finally {
			// finishTask sits in finally so the task still ends when the policy lookup or write
			// throws.
			finishTask();
		}
	}
}
