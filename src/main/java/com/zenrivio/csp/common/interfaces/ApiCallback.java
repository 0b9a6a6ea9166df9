package com.zenrivio.csp.common.interfaces;

/**
 * Receives the result of an asynchronous API call.
 */
public interface ApiCallback {
    void onResult(ApiResponse response);
}
