/*
 * Routes results from startActivityForResult, whether the activity or a fragment made the call,
 * back to the caller through a table of pending requests. Each positive request code is swapped
 * for the lowest free key. The record under that key keeps the caller's code and fragment.
 * onActivityResult takes the record out by key and gives the caller's code to the fragment or to
 * onCustomActivityResult. The table survives recreation as three parallel arrays in the saved
 * state. Fragments in it are named by their private who string, which is read and resolved by
 * reflection.
 */
package com.zenrivio.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.SparseArray;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

@SuppressLint("Registered")
public class FragmentActivityEx extends FragmentActivity implements FragmentHost {

	/**
	 * Holds the caller's own request code and the fragment that asked. The fragment is null when
	 * the activity itself asked.
	 */
	private static class RequestRecord {
		public int requestCode;
		public Fragment fragment;

		RequestRecord(int code, Fragment frag) {
			requestCode = code;
			fragment = frag;
		}
	}

	/**
	 * Reflection handles are cached once per process. findFragmentByWho and getFragmentWho fill
	 * them lazily under the class lock, and the field reads the private mWho identity of a
	 * Fragment.
	 */
	private static Method findFragmentByWhoMethod = null;
	private static Field fragmentWhoField = null;

	/**
	 * Maps each code sent to the system to its record. SparseArray keeps the keys sorted, and
	 * allocateRequestCode relies on that. Every access is guarded by this.
	 */
	private final SparseArray<RequestRecord> pendingRequests = new
			SparseArray<RequestRecord>();

	// Uses the lowest key not yet taken by a pending request.
	private int allocateRequestCode(int requestCode, Fragment fragment) {
		synchronized (this) {
			final int count = pendingRequests.size();
			int random = 0;
			int i = 0;

			// Walks the sorted keys while they run 0, 1, 2 and so on. Keys {0, 1, 3} stop at 2,
			// and keys {1, 2} give 0 at once.
			while (i < count && random >= pendingRequests.keyAt(i)) {
				i++;
				random++;
			}

			pendingRequests.put(random, new RequestRecord(requestCode, fragment));
			return random;
		}
	}

	private Fragment findFragmentByWho(String who) {
		Fragment fragment = null;
		try {
			synchronized (FragmentActivityEx.class) {
				if (findFragmentByWhoMethod == null) {
					// Looked up on the runtime class of the manager. Any failure here or in invoke
					// is swallowed and leaves fragment null.
					findFragmentByWhoMethod = getSupportFragmentManager().getClass().getDeclaredMethod("findFragmentByWho", String.class);
					findFragmentByWhoMethod.setAccessible(true);
				}
			}
			fragment = (Fragment) findFragmentByWhoMethod.invoke(getSupportFragmentManager(), who);
		}
		catch (Exception e) {
		}
		return fragment;
	}

	private String getFragmentWho(Fragment fragment) {
		String who = null;
		try {
			synchronized (FragmentActivityEx.class) {
				if (fragmentWhoField == null) {
					fragmentWhoField = Fragment.class.getDeclaredField("mWho");
					fragmentWhoField.setAccessible(true);
				}
			}
			who = (String) fragmentWhoField.get(fragment);
		}
		catch (Exception e) {
		}
		return who;
	}

	private RequestRecord removePendingRequest(int key) {
		synchronized (this) {
			final RequestRecord rr = pendingRequests.get(key);
			if (rr != null) {
				pendingRequests.remove(key);
				return rr;
			}
			return null;
		}
	}

	protected void onCustomActivityResult(int requestCode, int resultCode, Intent data) {
	}

	/**
	 * Rebuilds the options menu, so fragments that add or hide items are asked again.
	 */
	public void refreshFragments() {
		supportInvalidateOptionsMenu();
	}

	@Override
	public final void onAttachFragment(Fragment frg) {
		// Final, so every attachment is wrapped and passes through addFragment. A subclass can
		// override addFragment to see each attached fragment.
		addFragment(new FragmentWrapper(frg));
	}

	@Override
	public void startActivityFromFragment(Fragment frg, Intent its, int requestCode) {
		// Codes of 0 or less are sent untranslated and are never recorded.
		int codeToSend = requestCode;
		if (requestCode > 0) {
			codeToSend = allocateRequestCode(requestCode, frg);
		}
		try {
			// Calls super rather than this, so the override below does not take a second key for
			// the same request.
			super.startActivityForResult(its, codeToSend);
		}
		catch (RuntimeException e) {
			// A failed start drops its pending record and passes the exception to the caller.
			if (requestCode > 0) {
				removePendingRequest(codeToSend);
			}
			throw e;
		}
	}

	public void addFragment(FragmentWrapper fragment) {
		super.onAttachFragment((Fragment)fragment.getFragment());
	}

	@Override
	protected final void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A null record means this code was never translated here, so the framework handles the
		// result.
		RequestRecord rr = removePendingRequest(requestCode);
		if (rr != null) {
			if (rr.fragment != null) {
				rr.fragment.onActivityResult(rr.requestCode, resultCode, data);
			}
			else {
				onCustomActivityResult(rr.requestCode, resultCode, data);
			}
		}
		else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		synchronized (this) {
			int[] requestCodes = savedInstanceState.getIntArray("mfe:fxa:savedIds");
			int[] codeReqs = savedInstanceState.getIntArray("mfe:fxa:savedCodes");
			String[] whos = savedInstanceState.getStringArray("mfe:fxa:savedWhos");

			// Restores only when all three arrays exist and have equal length. Otherwise no
			// pending request is rebuilt, and their results fall through to
			// super.onActivityResult.
			if (requestCodes != null && codeReqs != null && whos != null && requestCodes.length == codeReqs.length && requestCodes.length == whos.length) {
				for (int i = 0; i < requestCodes.length; i++) {
					String who = whos[i];
					// An empty who marks a request from the activity. Any other who, null
					// included, is resolved to a fragment. A request whose fragment cannot be
					// found is dropped.
					if (who != null && who.length() == 0) {
						pendingRequests.put(requestCodes[i], new RequestRecord(codeReqs[i], null));
					}
					else {
						Fragment frg = findFragmentByWho(whos[i]);
						if (frg != null) {
							pendingRequests.put(requestCodes[i], new RequestRecord(codeReqs[i], frg));
						}
					}
				}
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		synchronized (this) {
			final int count = pendingRequests.size();
			if (count > 0) {
				int[] requestCodes = new int[count];
				int[] codeReqs = new int[count];
				String[] whos = new String[count];
				for (int i = 0; i < count; i++) {
					RequestRecord rr = pendingRequests.valueAt(i);
					requestCodes[i] = pendingRequests.keyAt(i);
					codeReqs[i] = rr.requestCode;
					// Requests from the activity save an empty string, so restore can tell them
					// from fragment requests.
					whos[i] = rr.fragment != null ? getFragmentWho(rr.fragment) : "";
				}
				outState.putIntArray("mfe:fxa:savedIds", requestCodes);
				outState.putIntArray("mfe:fxa:savedCodes", codeReqs);
				outState.putStringArray("mfe:fxa:savedWhos", whos);
			}
		}
	}

	@Override
	public void startActivityForResult(Intent its, int requestCode) {
		int codeToSend = requestCode;
		if (requestCode > 0) {
			// Recorded with a null fragment, so the result goes to onCustomActivityResult.
			codeToSend = allocateRequestCode(requestCode, null);
		}

		super.startActivityForResult(its, codeToSend);
	}

	public final FragmentManagerEx getFragmentManagerEx() {
		final FragmentManager fm = getSupportFragmentManager();
		if (fm != null) {
			return new FragmentManagerEx(fm);
		}
		return null;
	}
}
