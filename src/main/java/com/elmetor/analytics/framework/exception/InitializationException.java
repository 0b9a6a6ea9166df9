package com.elmetor.analytics.framework.exception;

/**
 * Thrown when the analytics configuration cannot be turned into working components.
 */
public class InitializationException extends Exception {

    public InitializationException(String message) {
        super(message);
    }

    public InitializationException(String message, Throwable cause) {
        super(message, cause);
    }
}
