/*
 * Keeps a process-wide list of LocaleObserver callbacks; when onLocaleChanged is called, it hands
 * a traceable task to TaskExecutor that calls every registered observer.
 */
package com.zenrivio.utils;

import android.content.Context;
import android.content.Intent;

import com.zenrivio.android.collect.ItemStore;
import com.zenrivio.android.collect.ListItemStore;
import com.zenrivio.android.collect.TaskExecutor;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.android.diagnostics.TraceableRunnable;

public final class LocaleChangedManager {

	private final ItemStore<LocaleObserver> observers = new ListItemStore<LocaleObserver>();
	
	private static volatile LocaleChangedManager instance;
	
	/**
	 * Double-checked locking on the volatile field creates one instance; the context is not kept
	 * by the constructor.
	 */
	public static LocaleChangedManager getInstance(Context context) {
		if (null == instance) {
			synchronized (LocaleChangedManager.class) {
				if (null == instance) {
					instance = new LocaleChangedManager(context);
				}
			}
		}
		return instance;
	}

	private LocaleChangedManager(Context context) {
	}
	
	private final void notifyObservers() {
		
		// An exception from one observer is logged and does not stop the rest from being notified.
		for (LocaleObserver ob : observers.getItems()) {
			try {
				ob.onLocaleChanged();

			} catch (Exception ex) {
				Log2.warn("LocaleChangedManager", "notifyObservers()", ex);
			}
		}
	}

	final void onLocaleChanged(Intent intent) {

		// With no observers no task is submitted; the intent itself is never read.
		if (observers.size() > 0) {

			TaskExecutor.execute(new TraceableRunnable(
					"LocaleChangedManager", "locale_changed") {

				@Override
				public void run() {
					notifyObservers();
				}

			});
		}
	}

	public void addObserver(LocaleObserver ob) {
		observers.add(ob);
	}

	public void removeObserver(LocaleObserver ob) {
		observers.remove(ob);
	}

}
