package com.zenrivio.oobe;

/**
 * The key that decrypts a caller's authorization key (see {@link OobeAuthenticator}). The
 * maker's key is not part of this build and none is made: the key is empty, so no caller's key
 * decrypts and no caller is authorized.
 */
final class AuthKeyProvider {
    private AuthKeyProvider() {
    }

    static byte[] getKey() {
        return new byte[0];
    }
}
