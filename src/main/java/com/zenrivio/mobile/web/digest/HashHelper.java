/*
 * Hashes a string with a MessageDigest algorithm chosen by name and returns the digest as
 * single-line Base64.
 */
package com.zenrivio.mobile.web.digest;

import android.util.Base64;

import com.zenrivio.android.diagnostics.Log2;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashHelper {

    private static final String TAG = HashHelper.class.getName();

    public static String digest(String data, String algorithm) {
        try {
            MessageDigest digest = MessageDigest.getInstance(algorithm);
            // getBytes uses the platform default charset, so the same text hashes the same only
            // where that charset matches.
            digest.update(data.getBytes());
            data = Base64.encodeToString(digest.digest(), Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            // For an unknown algorithm name the input string is returned unchanged, so the caller
            // gets plain text where a digest was expected.
            Log2.error(TAG, "No such algorithm", e);
        }
        return data;
    }
}
