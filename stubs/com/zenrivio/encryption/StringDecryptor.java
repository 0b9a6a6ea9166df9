/*
 * Stand-in for the decoder of the app's hidden strings (the web-authorization secret id, IV, key
 * and salt that AuthConfig keeps encoded). By the project's rules hidden strings stay hidden, so
 * no working decoder is written: this one decodes nothing and fails closed. AuthConfig.create
 * therefore fails, and no authorization challenge is ever built or sent.
 */
package com.zenrivio.encryption;

public class StringDecryptor {

    public String decode(byte[] encoded) {
        throw new UnsupportedOperationException("hidden strings are not decoded");
    }

    public String decode(byte[] first, byte[] second, int mode) {
        throw new UnsupportedOperationException("hidden strings are not decoded");
    }
}
