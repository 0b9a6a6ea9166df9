package com.zenrivio.csp.common.error;

import com.zenrivio.csp.common.interfaces.ApiError;

/**
 * An API error with a description.
 */
public interface CspException extends ApiError {
    String getDescription();
}
