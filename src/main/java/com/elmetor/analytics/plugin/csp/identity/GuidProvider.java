/*
 * Provides a random UUID that persists across runs. The constructor reads it from shared
 * preferences; if none is stored, it generates one and writes it back, so every later instance
 * returns the same value. A null context leaves the GUID null.
 */
package com.elmetor.analytics.plugin.csp.identity;

import android.content.Context;
import android.text.TextUtils;

import com.elmetor.analytics.plugin.csp.device.PreferenceStore;

import java.util.UUID;

import static com.elmetor.analytics.plugin.csp.constants.CSPKeys.SharedPreferenceKeys.GUID_CLIENT_ID;
import static com.elmetor.analytics.plugin.csp.constants.CSPKeys.SharedPreferenceKeys.SHARED_PREFERENCE_DB;

public class GuidProvider implements IdentityProvider {

	private String guid;

	public GuidProvider(Context context) {
		if (context == null) {
			return;
		}
        guid = PreferenceStore.getString(context,
				SHARED_PREFERENCE_DB.value, GUID_CLIENT_ID.value);
		if (TextUtils.isEmpty(guid)) {
            guid = generateGuid();
			PreferenceStore.putString(context,
					SHARED_PREFERENCE_DB.value, GUID_CLIENT_ID.value, guid);
		}
	}

	private String generateGuid() {
		// randomUUID yields a random version 4 UUID in the 36-character hyphenated string form.
		return UUID.randomUUID().toString();
	}

	@Override
	public String getId() {
		return guid;
	}
}
