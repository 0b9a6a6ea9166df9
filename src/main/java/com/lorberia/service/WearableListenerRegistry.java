/*
 * Keeps a process-wide singleton list of listeners that receive JSON payloads about watch
 * connection state. addListener appends to the list, and getListeners hands out the same list,
 * which MMSWearableListenerService iterates to deliver payloads.
 */
package com.lorberia.service;

import android.content.Context;

import com.zenrivio.android.diagnostics.Log2;

import java.util.ArrayList;

import org.json.JSONArray;

public class WearableListenerRegistry {
    
    public interface EventListener {

		void onMessage(String messagePath);
		/**
		 * Called with the one-element array built by createEventPayload.
		 */
		void onPayload(JSONArray jsonArray);

	}

    private Context context;
	public static final String TAG = WearableListenerRegistry.class
			.getSimpleName();
	private static WearableListenerRegistry instance = null;
	ArrayList<EventListener> listeners;

	public WearableListenerRegistry() {
		listeners = new ArrayList<EventListener>();
		listeners.clear();
	}

	/**
	 * Synchronized so concurrent first calls create only one instance, which keeps the application
	 * context. If anything throws, for example a null context on the first call, the error is
	 * logged, the instance is reset and null is returned.
	 */
	public static synchronized WearableListenerRegistry getInstance(
			Context context) {
		try {
			if (instance == null) {
				instance = new WearableListenerRegistry();
				instance.context = context.getApplicationContext();
			} else {
				if (instance.context == null) {
					instance.context = context.getApplicationContext();
				}
			}
		} catch (Exception e) { 
			Log2.error(TAG, "Exception ", e);
			instance = null;
		}
		return instance;
	}

	/**
	 * Returns the live internal list, so callers see and can change the registry's contents.
	 */
	public ArrayList<EventListener> getListeners() {
		return listeners;
	}

	/**
	 * Accepts duplicates and null; registering the same listener twice makes it receive each
	 * payload twice.
	 */
	public void addListener(EventListener listener) {
		listeners.add(listener);
	}

}
