package com.zenrivio.fragment;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

/**
 * Wrappers return null whenever the underlying lookup returns null, so callers must check each
 * result.
 */
public class FragmentEx extends Fragment {

	public final FragmentManagerEx getFragmentManagerEx() {
		final FragmentManager fm = t();
		if (fm != null) {
			return new FragmentManagerEx(fm);
		}
		return null;
	}

	public final FragmentManagerEx getChildFragmentManagerEx() {
		final FragmentManager fm = u();
		if (fm != null) {
			return new FragmentManagerEx(fm);
		}
		return null;
	}

	public final FragmentWrapper getParentFragmentWrapper() {
		final Fragment parent = super.w();
		if (parent != null) {
			return new FragmentWrapper(parent);
		}
		return null;
	}

	/**
	 * flag chooses b or c on one transaction, committed with d; any exception is swallowed.
	 */
	public void setAttachedToManager(boolean flag) {
		try {
			final FragmentTransaction ftr = t().a();
			if (flag) {
				ftr.b(this);
			}
			else {
				ftr.c(this);
			}
			ftr.d();
		}
		catch (Exception e) {
		}
	}

	/**
	 * The host must be a FragmentActivityEx, or the cast throws ClassCastException.
	 */
	@Override
	public void startActivityForResult(Intent its, int rc) {
		final FragmentActivityEx fa = (FragmentActivityEx) r();
		fa.startActivityFromFragment(this, its, rc);
	}
}
