package com.zenrivio.csp.cdc.exception;

/**
 * Failure of a CDC cache operation.
 */
public class CdcException extends Exception {
    private final String errorMessage;

    public CdcException(String message, String description) {
        super(description);
        this.errorMessage = message;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
