/*
 * Chainable wrapper over one FragmentTransaction. Each edit returns this, and commit or
 * commitAllowingStateLoss ends the chain with the result from the manager. Object arguments are
 * cast to Fragment, so they expect the value of FragmentWrapper.getFragment().
 */
package com.zenrivio.fragment;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

public final class FragmentTransactionEx {

	private final FragmentTransaction transaction;

	FragmentTransactionEx(FragmentTransaction ft) {
		this.transaction = ft;
	}

	public FragmentTransactionEx addFragment(int id, Object frg) {
		transaction.add(id, (Fragment)frg);
		return this;
	}

	public FragmentTransactionEx addFragmentWithTag(int id, Object frg, String tag) {
		transaction.add(id, (Fragment)frg, tag);
		return this;
	}

	public FragmentTransactionEx attachFragment(Object frg) {
		transaction.attach((Fragment)frg);
		return this;
	}

	public FragmentTransactionEx addToBackStack(String name) {
		transaction.addToBackStack(name);
		return this;
	}

	public boolean isEmpty() {
		return transaction.isEmpty();
	}

	/**
	 * Returns the back stack entry id if addToBackStack was called, and a negative number
	 * otherwise.
	 */
	public int commit() {
		return transaction.commit();
	}

	public FragmentTransactionEx detachFragment(Object frg) {
		transaction.detach((Fragment)frg);
		return this;
	}

	public int commitAllowingStateLoss() {
		return transaction.commitAllowingStateLoss();
	}
}
