package com.zenrivio.android.remoteconfig;

/**
 * The RemoteConfigManager interface.
 * 
 * @category Remote Config Manager to Fetch Remote Configuration
 * 
 */
public interface RemoteConfigManager {

	/**
	 * The callback for the fetch result.
	 */
	public interface ResultCallback {

		/**
		 * The method that will be called to notify whether fetching
		 * configuration was successful or not.
		 * 
		 * @param success
		 *            Indicates success or failure.
		 */
		void onResult(boolean success);
	}

	/**
	 * Fetch remote configuration.
	 * 
	 * @param callback
	 *            The callback to receive result notification.
	 */
	void fetchConfig(ResultCallback callback);
}
