/*
 * Holds one support Fragment behind a few getters and setArguments. getFragment returns it as
 * Object, for the Object-typed methods of FragmentManagerEx and FragmentTransactionEx.
 */
package com.zenrivio.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;

public final class FragmentWrapper {

	private final Fragment fragment;

	public FragmentWrapper(Fragment frg) {
		this.fragment = frg;
	}

	public Object getFragment() {
		return fragment;
	}

	public void setArguments(Bundle args) {
		fragment.setArguments(args);
	}

	public int getFragmentId() {
		return fragment.getId();
	}

	public String getTag() {
		return fragment.getTag();
	}

	public boolean isVisible() {
		return fragment.isVisible();
	}

	public boolean isHidden() {
		return fragment.isHidden();
	}
}
