package com.zenrivio.activation;

/**
 * The activation web page's authorization secrets, which the challenge of a registration request
 * is built with. The maker's secrets are not part of this build and none is made: they are empty,
 * so no challenge can be built.
 */
public final class ActivationWebPage {
    public static final byte[] AUTH_APP_CODE = new byte[0];
    public static final byte[] AUTH_RELEASE_VERSION = new byte[0];

    private ActivationWebPage() {
    }
}
