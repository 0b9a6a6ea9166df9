/*
 * Forwards remote config fetch requests to the framework item named "mfe.remoteconfig", which is
 * looked up once in the constructor. When that item is absent, fetchConfig logs a warning and
 * still reports success, posting the callback through TaskExecutor.
 */
package com.zenrivio.android.remoteconfig;

import android.content.Context;

import com.zenrivio.android.collect.TaskExecutor;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.android.framework.FrameworkManager;

/**
 * RemoteConfigManagerDelegate implementation.
 * 
 * @category A Delegating Remote Config Manager.
 */
public class RemoteConfigManagerDelegate implements RemoteConfigManager {

	private final RemoteConfigManager remoteConfig;

	public RemoteConfigManagerDelegate(Context appContext) {
		this.remoteConfig = (RemoteConfigManager) FrameworkManager.getInstance(appContext).findItem("mfe.remoteconfig");
	}

	/**
	 * Helper method for notifying callback.
	 * 
	 * @param callback
	 */
	private void notifySuccessAsync(final ResultCallback callback) {
		TaskExecutor.post(new Runnable() {
			@Override
			public void run() {
				callback.onResult(true);
			}
		});

	}

	@Override
	public void fetchConfig(ResultCallback callback) {
		if (remoteConfig != null) {
			remoteConfig.fetchConfig(callback);
		} else {
			Log2.warn("RemoteConfigManagerDelegate", "Implementation not found.");
			// A null callback gets no notification.
			if (callback != null) {
				notifySuccessAsync(callback);
			}
		}
	}
}
