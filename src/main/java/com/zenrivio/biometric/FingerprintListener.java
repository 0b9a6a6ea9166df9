package com.zenrivio.biometric;

/** Hears the steps of a fingerprint authentication. */
public interface FingerprintListener {
    void onAuthenticated();

    void onFailed(AuthError error);

    void onVerified(Object result);

    void onRemoved();

    void onError(AuthError error);
}
