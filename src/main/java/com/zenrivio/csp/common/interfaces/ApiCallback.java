package com.zenrivio.csp.common.interfaces;

/**
 * Receives the result of an asynchronous API call: the ApiResponse holder the call returned.
 */
public interface ApiCallback {
    void onResult(Object result);
}
