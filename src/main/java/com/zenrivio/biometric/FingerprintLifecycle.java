package com.zenrivio.biometric;

/** Something that listens for fingerprints while its screen is shown. */
public interface FingerprintLifecycle {
    void startListening();

    void stopListening();
}
