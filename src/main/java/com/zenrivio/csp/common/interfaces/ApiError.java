package com.zenrivio.csp.common.interfaces;

/**
 * Error of an API call.
 */
public interface ApiError {
    String getMessage();
}
