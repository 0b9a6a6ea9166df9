package com.zenrivio.csp.common.api.exception;

/**
 * Thrown by the SDK's JSON lookups; it carries a message and a description.
 */
public class CspInvalidInputException extends CspGeneralException {

    public CspInvalidInputException(String message, String description) {
        super(message, description);
    }
}
