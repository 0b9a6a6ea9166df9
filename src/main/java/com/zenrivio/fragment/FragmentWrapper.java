package com.zenrivio.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * Exposes the fragment as Object, so callers must cast getFragment's result to Fragment.
 */
public final class FragmentWrapper {

	private final Fragment fragment;

	public FragmentWrapper(Fragment frg) {
		this.fragment = frg;
	}

	public Object getFragment() {
		return fragment;
	}

	public void setArguments(Bundle args) {
		fragment.g(args);
	}

	public int getFragmentId() {
		return fragment.l();
	}

	public String getTag() {
		return fragment.m();
	}

	public boolean isVisible() {
		return fragment.x();
	}

	public boolean isHidden() {
		return fragment.C();
	}
}
