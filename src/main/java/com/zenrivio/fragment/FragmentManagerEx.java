/*
 * Wraps a support FragmentManager, so callers deal with FragmentWrapper, FragmentTransactionEx and
 * BackStackEntryEx instead of support types. Lookups return null when the manager finds nothing,
 * and otherwise a new wrapper on each call. Methods that take Object cast it to Fragment, so they
 * expect the value from FragmentWrapper.getFragment(). The constructor is package-private, so
 * instances come from the getFragmentManagerEx methods.
 */
package com.zenrivio.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

public final class FragmentManagerEx {

	private final FragmentManager manager;

	FragmentManagerEx(FragmentManager fm) {
		this.manager = fm;
	}

	public FragmentWrapper findFragmentById(int id) {
		Fragment frg = manager.findFragmentById(id);
		return frg != null ? new FragmentWrapper(frg) : null;
	}

	public FragmentWrapper getFragment(Bundle args, String id) {
		Fragment frg = manager.getFragment(args, id);
		return frg != null ? new FragmentWrapper(frg) : null;
	}

	public FragmentWrapper findFragmentByTag(String id) {
		Fragment frg = manager.findFragmentByTag(id);
		return frg != null ? new FragmentWrapper(frg) : null;
	}

	public FragmentTransactionEx beginTransaction() {
		FragmentTransaction ft = manager.beginTransaction();
		return ft != null ? new FragmentTransactionEx(ft) : null;
	}

	public void putFragment(Bundle args, String key, Object frg) {
		manager.putFragment(args, key, (Fragment)frg);
	}

	/**
	 * Both pop overloads run synchronously and return whether the manager popped anything.
	 */
	public boolean popBackStackImmediateById(int id, int flags) {
		return manager.popBackStackImmediate(id, flags);
	}

	public boolean popBackStackImmediateByName(String id, int flags) {
		return manager.popBackStackImmediate(id, flags);
	}

	public BackStackEntryEx getBackStackEntry(int index) {
		FragmentManager.BackStackEntry e = manager.getBackStackEntryAt(index);
		return e != null ? new BackStackEntryEx(e) : null;
	}

	public boolean executePendingTransactions() {
		boolean flag;
		try {
			// Any exception is reported as true, for example a call made while the manager is
			// already executing transactions.
			flag = manager.executePendingTransactions();
		}
		catch (Exception e) {
			flag = true;
		}
		return flag;
	}

	public void popBackStack() {
		manager.popBackStack();
	}

	public boolean isStateSaved() {
		return manager.isStateSaved();
	}

	public int getBackStackEntryCount() {
		return manager.getBackStackEntryCount();
	}

	/**
	 * Read-only delegate over one back stack entry. Its constructor is private, so only
	 * getBackStackEntry builds one.
	 */
	public static class BackStackEntryEx implements FragmentManager.BackStackEntry {

		private final FragmentManager.BackStackEntry entry;

		private BackStackEntryEx(FragmentManager.BackStackEntry frame) {
			this.entry = frame;
		}

		@Override
		public int getId() {
			return entry.getId();
		}

		@Override
		public String getName() {
			return entry.getName();
		}

		@Override
		public int getBreadCrumbTitleRes() {
			return entry.getBreadCrumbTitleRes();
		}

		@Override
		public int getBreadCrumbShortTitleRes() {
			return entry.getBreadCrumbShortTitleRes();
		}

		@Override
		public CharSequence getBreadCrumbTitle() {
			return entry.getBreadCrumbTitle();
		}

		@Override
		public CharSequence getBreadCrumbShortTitle() {
			return entry.getBreadCrumbShortTitle();
		}
	}
}
