package com.zenrivio.csp.common.api.exception;

/**
 * Thrown by the SDK's JSON lookups; it carries a message and a description.
 */
public class CspJsonException extends CspGeneralException {

    public CspJsonException(String message, String description) {
        super(message, description);
    }
}
