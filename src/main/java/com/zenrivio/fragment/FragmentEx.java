/*
 * Fragment base that hands out wrappers of its own manager, its child manager and its parent. It
 * attaches or detaches itself through a transaction. Its activity requests go through the request
 * table of FragmentActivityEx.
 */
package com.zenrivio.fragment;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

public class FragmentEx extends Fragment {

	public final FragmentManagerEx getFragmentManagerEx() {
		final FragmentManager fm = getFragmentManager();
		if (fm != null) {
			return new FragmentManagerEx(fm);
		}
		return null;
	}

	public final FragmentManagerEx getChildFragmentManagerEx() {
		final FragmentManager fm = getChildFragmentManager();
		if (fm != null) {
			return new FragmentManagerEx(fm);
		}
		return null;
	}

	public final FragmentWrapper getParentFragmentWrapper() {
		final Fragment parent = super.getParentFragment();
		if (parent != null) {
			return new FragmentWrapper(parent);
		}
		return null;
	}

	public void setAttachedToManager(boolean flag) {
		try {
			// Any failure is dropped, such as having no manager or committing after state was
			// saved.
			final FragmentTransaction ftr = getFragmentManager().beginTransaction();
			if (flag) {
				ftr.attach(this);
			}
			else {
				ftr.detach(this);
			}
			ftr.commit();
		}
		catch (Exception e) {
		}
	}

	/**
	 * True once the fragment is hidden, detached or being removed.
	 */
	public boolean isDismissed() {
		return isHidden() || isDetached() || isRemoving();
	}

	@Override
	public void startActivityForResult(Intent its, int rc) {
		// The host must be a FragmentActivityEx, or the cast throws ClassCastException.
		final FragmentActivityEx fa = (FragmentActivityEx) getActivity();
		fa.startActivityFromFragment(this, its, rc);
	}
}
