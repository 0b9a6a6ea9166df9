/*
 * Credentials made of a single token, encoded as the token unchanged. Equality and hashing go by
 * the token, with null treated as a value.
 */
package com.zenrivio.android.wifi.credential;

/**
 * The definition of credentials that only make use of a client defined token.
 */
public class TokenCredentials implements Credentials {

    private String token;

    @Override
    public String encode() {
        // Returns null when the token is null.
        return getToken();

    }

    public String getToken() {
        return token;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (null == o || getClass() != o.getClass()) return false;

        TokenCredentials that = (TokenCredentials) o;

        // Two instances with null tokens are equal, which matches hashCode returning 0 for null.
        return null != token ? token.equals(that.token) : null == that.token;
    }

    @Override
    public int hashCode() {
        return null != token ? token.hashCode() : 0;
    }
}
