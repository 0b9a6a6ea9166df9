/*
 * Supplies one client id per install. On construction it reads a stored id from shared
 * preferences, and only when none is stored does it create the three identity providers. The first
 * getClientId call that finds no id resolves one from those providers in a fixed order and writes
 * it back, so later instances read the stored value. A null context leaves every field unset, and
 * getClientId then returns null.
 */
package com.elmetor.analytics.plugin.csp.identity;

import android.content.Context;
import android.text.TextUtils;

import com.elmetor.analytics.plugin.csp.device.PreferenceStore;

import static com.elmetor.analytics.plugin.csp.constants.CSPKeys.SharedPreferenceKeys.CLIENT_ID;
import static com.elmetor.analytics.plugin.csp.constants.CSPKeys.SharedPreferenceKeys.SHARED_PREFERENCE_DB;

public class ClientIdManager implements ClientIdProvider {

	private IdentityProvider guidProvider;
	private IdentityProvider advertisingProvider;
	private IdentityProvider fallbackProvider;
	private Context context;

	private String clientId;

	public ClientIdManager(Context context) {
		if (context == null) {
			return;
		}
		this.context = context;
		loadOrCreate(context);
	}

	private void loadOrCreate(Context context) {
		clientId = PreferenceStore.getString(context,
				SHARED_PREFERENCE_DB.value, CLIENT_ID.value);
		if (TextUtils.isEmpty(clientId)) {
			createProviders(context);
		}
	}

	// Prefers the advertising id, then the fallback id, then the stored GUID
	private String resolveClientId() {
		// The advertising id is filled in asynchronously, so if its task has not finished this is
		// null and the fallback provider is asked instead.
		String id = advertisingProvider.getId();

		if (TextUtils.isEmpty(id)) {
			id = fallbackProvider.getId();
			if (TextUtils.isEmpty(id)) {
				id = guidProvider.getId();
			}
		}
		return id;
	}

	private void createProviders(Context context) {
		advertisingProvider = new AdvertisingIdProvider(context);
		fallbackProvider = new FallbackIdProvider(context);
		guidProvider = new GuidProvider(context);
	}

	@Override
	public String getClientId() {

		if (TextUtils.isEmpty(clientId)) {
			if (context == null) {
				return clientId;
			}
			// Whatever is resolved is stored, even an empty value; an empty value makes the next
			// call resolve again.
			clientId = resolveClientId();
			PreferenceStore.putString(context, SHARED_PREFERENCE_DB.value,
					CLIENT_ID.value, clientId);
		}
		return clientId;
	}
}
