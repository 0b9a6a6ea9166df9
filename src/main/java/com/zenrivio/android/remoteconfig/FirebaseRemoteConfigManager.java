/*
 * Fetches Firebase Remote Config values and copies them into the app's settings. fetchConfig reads
 * a cache expiration from settings and passes it to fetch. When the fetch task completes, its
 * listener hands onFetchComplete to TaskExecutor. On success, applyFetchedValues activates the
 * fetched set, decodes each key and writes all pairs in one batch, and only then is the callback
 * told the result.
 */
package com.zenrivio.android.remoteconfig;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.android.collect.TaskExecutor;
import com.zenrivio.android.framework.BaseFrameworkItem;
import com.zenrivio.android.settings.EditableStorage;
import com.zenrivio.android.settings.SettingBatchWriter;
import com.zenrivio.android.settings.StorageManagerDelegate;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FirebaseRemoteConfigManager extends BaseFrameworkItem implements RemoteConfigManager {

	public FirebaseRemoteConfigManager(Context context) {
		super(context);
	}

	@Override
	public String getName2() {
		// RemoteConfigManagerDelegate looks up this same name through FrameworkManager.findItem.
		return "mfe.remoteconfig";
	}

	private void applyFetchedValues() {
		FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
		remoteConfig.activateFetched();
		Map<String, String> config = new HashMap<String, String>();
		// Matches an underscore followed by exactly one digit.
		Pattern pattern = Pattern.compile("(_\\d)");

		for (String key : remoteConfig.getKeysByPrefix(null)) {
			// Decode escaped characters in the key: _0 -> '_', _1 -> '@', _2 -> '.'
			StringBuffer sb = new StringBuffer();
			Matcher matcher = pattern.matcher(key);
			while (matcher.find()) {
				// A digit other than 0, 1 or 2 has no case, so nothing is appended here and the
				// match is carried through unchanged by the next appendReplacement or appendTail.
				switch (matcher.group(1).charAt(1)) {
				case '0':
					matcher.appendReplacement(sb, "_");
					break;
				case '1':
					matcher.appendReplacement(sb, "@");
					break;
				case '2':
					matcher.appendReplacement(sb, ".");
					break;
				}
			}
			matcher.appendTail(sb);
			String k = sb.toString();
			// The value is read with the raw, still-encoded key, while the map stores it under the
			// decoded key.
			String value = remoteConfig.getString(key);
			config.put(k, value);
			if (Log2.isLoggable("RemoteConfigManagerFb", Log.DEBUG)) {
				Log2.debug("RemoteConfigManagerFb", "Fetched configuration: " + key + "(" + k + "): " + value);
			}

		}
		// No batch writer is created when there are no keys.
		if (!config.isEmpty()) {
			SettingBatchWriter settingBatchWriter = new SettingBatchWriter(getContext());
			settingBatchWriter.writeMap(config);
			settingBatchWriter.commitAll();
		}
	}

	private void onFetchComplete(Task<Void> task, ResultCallback callback) {
		boolean success = task.isSuccessful();
		if (Log2.isLoggable("RemoteConfigManagerFb", Log.DEBUG)) {
			Log2.debug("RemoteConfigManagerFb", "onFetchTaskComplete(" + success + ")");
		}
		if (success) {
			applyFetchedValues();
		}
		// The callback may be null, and it is told the result after any values have been applied.
		if (callback != null) {
			callback.onResult(success);
		}
	}

	private long getCacheExpiration() {
		StorageManagerDelegate manager = new StorageManagerDelegate(getContext());
		EditableStorage storage = (EditableStorage) manager.getStorage("mfe.remote_config");
		// Falls back to 43200 when no "cache_expiration" value is stored.
		return storage.getLong3("cache_expiration", 43200L);
	}

	public void fetch(long expirationDuration, final ResultCallback callback) {
		FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
		Task<Void> task = remoteConfig.fetch(expirationDuration);
		task.addOnCompleteListener(new OnCompleteListener<Void>() {
			@Override
			public void onComplete(final Task<Void> fetchTask) {
				// Completion is handled by a TaskExecutor job rather than inside the listener
				// itself.
				TaskExecutor.execute(new Runnable() {
					@Override
					public void run() {
						onFetchComplete(fetchTask, callback);
					}
				});
			}
		});
	}

	@Override
	public void fetchConfig(ResultCallback callback) {
		fetch(getCacheExpiration(), callback);
	}

}
