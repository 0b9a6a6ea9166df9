package com.zenrivio.biometric;

/** Why a fingerprint authentication did not succeed, as the system words it. */
public class AuthError {
    private final String errorMessage;

    public AuthError(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
