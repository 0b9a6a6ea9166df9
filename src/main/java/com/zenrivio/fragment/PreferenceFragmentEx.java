/*
 * Shows a PreferenceScreen in a ListView from the preference_fragment layout, with
 * PreferenceManagerHelper keeping the manager and the screen. A screen set before
 * onActivityCreated is bound there. A screen set later is bound by an EVENT_ID_SCREEN_SET message
 * on the main looper. onDestroyView drops the list and both kinds of pending message. The
 * hierarchy state of the screen is saved and restored under one bundle key, and activity results
 * and lifecycle calls are passed on to the helper.
 */
package com.zenrivio.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.zenrivio.resources.ResourceIds;

import java.lang.reflect.InvocationTargetException;

public class PreferenceFragmentEx extends FragmentEx {

	private static final int EVENT_ID_SCREEN_SET = 1;
	private static final int EVENT_ID_SCREEN_NOTIFY = 2;

	/**
	 * Bound to the main looper, so binding and the focus notice run on the UI thread even when
	 * posted from another thread.
	 */
	private Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
				case EVENT_ID_SCREEN_SET:
				bindPreferenceScreen();
				break;

				case EVENT_ID_SCREEN_NOTIFY:
				listView.focusableViewAvailable(listView);
				break;
			}
		}
	};

	private ListView listView;
	private boolean screenSet;
	private boolean activityCreated;
	private PreferenceManagerHelper helper;

	/**
	 * The list (the view itself, or the one under android.R.id.list: a layout's fragment tag may
	 * give the view another id) is looked up once and cached until j() clears it. It stays
	 * null while getView() is null or the view is not a ListView.
	 */
	private void ensureListView() {
		if (listView == null) {
			final View root = getView();
			if (root != null) {
				final View lv = root instanceof ListView ? root : root.findViewById(android.R.id.list);
				if (lv instanceof ListView) {
					listView = (ListView) lv;
					// Posted rather than called, so focusableViewAvailable runs only after the
					// current call returns.
					handler.sendEmptyMessage(EVENT_ID_SCREEN_NOTIFY);
				}
			}
		}
	}

	private void bindPreferenceScreen() {
		final PreferenceScreen ps = getPreferenceScreen();
		if (ps != null) {
			ps.bind(getListView());
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		helper.dispatchActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreate(Bundle icicle) {
		// The helper exists only from here on. The manager, screen and lookup methods below throw
		// NullPointerException if called before onCreate.
		helper = new PreferenceManagerHelper(getActivity(), 100);
		super.onCreate(icicle);
	}

	public PreferenceManager getPreferenceManager() {
		return helper.getPreferenceManager();
	}

	public void setPreferenceScreen(final PreferenceScreen preferenceScreen) {
		// Nothing happens unless the helper reports a change. A null screen never sets screenSet.
		if (helper.setPreferences(preferenceScreen)) {
			if (preferenceScreen != null) {
				screenSet = true;
				// Before onActivityCreated, binding is left to that method. hasMessages keeps
				// repeated calls from queuing more than one bind.
				if (activityCreated && !handler.hasMessages(EVENT_ID_SCREEN_SET)) {
					handler.sendEmptyMessage(EVENT_ID_SCREEN_SET);
				}
			}
		}
	}

	public PreferenceScreen getPreferenceScreen() {
		return helper.getPreferenceScreen();
	}

	public void addPreferencesFromResource(int preferencesResId) throws IllegalAccessException, InvocationTargetException {
		// Passes the current screen as the root to inflate into.
		PreferenceScreen ps = helper.inflateFromResource(getActivity(), preferencesResId, getPreferenceScreen());
		setPreferenceScreen(ps);
	}

	public Preference findPreference(CharSequence key) {
		return helper.findPreference(key);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(ResourceIds.LayoutRes.preference_fragment, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Binds a screen that was set before the activity existed. activityCreated is set only
		// after this, so any later screen is bound by a posted message instead.
		if (screenSet) {
			bindPreferenceScreen();
		}
		activityCreated = true;

		if (savedInstanceState != null) {
			Bundle container = savedInstanceState.getBundle("mfe:preferences");
			if (container != null) {
				PreferenceScreen ps = getPreferenceScreen();
				if (ps != null) {
					ps.restoreHierarchyState(container);
				}
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		PreferenceScreen ps = getPreferenceScreen();
		if (ps != null) {
			Bundle container = new Bundle();
			ps.saveHierarchyState(container);
			outState.putBundle("mfe:preferences", container);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		helper.dispatchStart();
	}

	@Override
	public void onDestroyView() {
		listView = null;
		// Pending messages are removed so that no handler call reaches the list that was just set
		// to null.
		handler.removeMessages(EVENT_ID_SCREEN_NOTIFY);
		handler.removeMessages(EVENT_ID_SCREEN_SET);
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		helper.dispatchStop();
	}

	public ListView getListView() {
		ensureListView();
		return listView;
	}

}
