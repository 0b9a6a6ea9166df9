/*
 * Keeps an integer state mirrored in default shared preferences so it persists across restarts.
 * Every setState call, even with an unchanged value, notifies observers with the new value.
 */
package com.zenrivio.activation.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Observable;

public class OneClickDownloadState extends Observable {

	private Context appContext;
	private int state = -1;

	private OneClickDownloadState(Context context) {
		appContext = context.getApplicationContext();
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(appContext);
		// -1 is used when nothing has been stored yet.
		state = sharedPref.getInt("mms:SEND_ONE_CLICK_DOWNLOAD_STATE", -1);
	}

	private static OneClickDownloadState instance = null;

	public static synchronized OneClickDownloadState getInstance(Context context) {
		if (instance == null) {
			instance = new OneClickDownloadState(context);
		}

		return instance;
	}

	/**
	 * State 0 is left alone; any other value, including -1, is rewritten to -1 and observers are
	 * notified.
	 */
	public void resetState() {
		synchronized (this) {
			if (state != 0) {
				setState(-1);
			}
		}
	}

	public void setState(int state) {
		synchronized (this) {
			this.state = state;
			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(appContext);
			SharedPreferences.Editor edit = sharedPref.edit();
			edit.putInt("mms:SEND_ONE_CLICK_DOWNLOAD_STATE", this.state);
			// commit writes synchronously while the lock is held.
			edit.commit();
		}
		setChanged();
		notifyObservers(state);
	}

	public int getState() {
		synchronized (this) {
			return this.state;
		}
	}
}
