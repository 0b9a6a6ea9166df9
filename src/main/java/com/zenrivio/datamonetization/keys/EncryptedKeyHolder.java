package com.zenrivio.datamonetization.keys;

import android.util.Base64;

import com.elmetor.analytics.framework.exception.InitializationException;
import com.zenrivio.android.configurations.core.ConfigurationRegistry;
import com.zenrivio.android.configurations.core.manager.PreferenceStore;

import java.security.SecureRandom;

/**
 * The key the stored events are encrypted with: 16 random bytes made on first use and kept,
 * Base64 encoded, in the preferences.
 */
public class EncryptedKeyHolder {

    private static final String KEY = "data_monetization_event_key";

    public String getDecodedKey() throws InitializationException {
        PreferenceStore preferences = ConfigurationRegistry.getPreferences();
        if (preferences == null) {
            throw new InitializationException("No preference store for the event key");
        }
        String encoded = preferences.getString(KEY, null);
        if (encoded == null) {
            byte[] key = new byte[12];
            new SecureRandom().nextBytes(key);
            encoded = Base64.encodeToString(key, Base64.NO_WRAP);
            preferences.putString(KEY, encoded);
        }
        return encoded;
    }
}
