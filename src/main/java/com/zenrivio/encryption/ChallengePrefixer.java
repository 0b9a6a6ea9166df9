package com.zenrivio.encryption;

import android.content.Context;

import com.zenrivio.wsstorage.ConfigManager;

import java.security.GeneralSecurityException;

/**
 * Marks an encrypted challenge or token with the key-derivation iteration count it was made with,
 * so that the receiver knows how to read it.
 */
public final class ChallengePrefixer {

    private ChallengePrefixer() {
    }

    public static String getPrefix(int iteration) {
        return "c" + iteration + ":";
    }

    /** The text encrypted with the product's base key, after the one-iteration prefix. */
    public static String encode(String text, Context context) throws GeneralSecurityException {
        String key = ConfigManager.getInstance(context).getValue(ConfigManager.Configuration.ENC_BASE_KEY);
        return getPrefix(1) + AESEncryption.encrypt(text, key);
    }
}
