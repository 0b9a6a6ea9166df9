/*
 * Process-wide singleton over StateManager preferences holding CSP policy state: client id and key
 * (encrypted), service-discovery URLs, the app-info retry counter and the CDC initialize flag.
 * getInstance2 creates it lazily, sets its application context, initializes the encryption key and
 * opens the storage database.
 */
package com.alvavo.policy;

import android.content.Context;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.StateManager;
import com.zenrivio.wsstorage.StorageDatabase;

public final class PolicyManager extends StateManager {
	private static PolicyManager sInstance = null;

	// private constructor should be called only by getInstance2()
	private PolicyManager(Context context) {
		Log2.debug("PolicyManager", "init CSPPolicyManager");
		// Initialize the base state manager
		StateManager.getInstance(context.getApplicationContext());
	}

	/**
	 * Synchronized so that concurrent first calls create a single instance. Later calls replace
	 * the context only if it has become null, so the first caller's context otherwise stays.
	 */
	public synchronized static PolicyManager getInstance2(Context context) {
		if (sInstance == null) {
			sInstance = new PolicyManager(context);
			sInstance.context = context.getApplicationContext();
			sInstance.initEncryptionKey();
			
			// storage is assigned without qualification inside a static method, so it is a static
			// field, set here with the first caller's context.
			storage = new StorageDatabase(context);
		}
		else if (sInstance.context == null) {
			sInstance.context = context.getApplicationContext();
		}
		return sInstance;
	}
	
	public static PolicyManager getInstance(Context context) {
		return getInstance2(context);
	}

	/**
	 * The CSP client id, "" until getAppInfo has stored one.
	 */
	public String initDefaults() {
		return getClientId();
	}

	public String getAccountId() {
		return getEbizAccountId();
	}

	public String getPKey() {
		return getEncryptedPref("CSP_PKEY", "");
	}

	public String getClientId() {
		String cspClientId = "";
		cspClientId = getEncryptedPref("CSP_CLIENT_ID","");
		return cspClientId;
	}

	public void setAppInfoRetriesLeft(int leftRetry){
		setIntPref("CSP_GETAPPINFO_RETRIES_LEFT", leftRetry);
	}
	public void setClientId(String cspClientID){
		setEncryptedPref("CSP_CLIENT_ID", cspClientID);
	}

	public void setCdcInitializeStatus(boolean val) {
		setBooleanPref("CDC_INITIALIZE_STATUS",val);
	}
	
	public int getAppInfoRetriesLeft() {
		// When no counter has been stored yet, the configured retry count is returned, so the
		// first check uses the configured limit.
		return getIntPref("CSP_GETAPPINFO_RETRIES_LEFT",
				ConfigManager.getInstance(context).getAppInfoRetryCount());
	}

	public void setServiceDiscoveryUrls(String urls) {
		setEncryptedPref("CSP_SERVICE_DISCOVERY_URLS", urls);
	}
	
	public boolean getCdcInitializeStatus() {
		return getBooleanPref("CDC_INITIALIZE_STATUS", false);
	}

	@Override
	public String getEbizAccountId() {
		// Tildes in the base account id become hyphens, e.g. "a~b" yields "a-b"; getAccountId
		// returns this form.
		return super.getEbizAccountId().replace("~", "-");
    }
}
