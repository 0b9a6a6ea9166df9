package com.zenrivio.csp.common.interfaces;

/**
 * Status of an API call.
 */
public interface ApiStatus {
    boolean isSuccess();
}
