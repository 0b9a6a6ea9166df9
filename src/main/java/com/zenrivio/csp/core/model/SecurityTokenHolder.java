package com.zenrivio.csp.core.model;

import com.zenrivio.csp.common.api.response.BaseApiResponse;
import com.zenrivio.csp.internal.constants.SecurityToken;

/**
 * Holds security token information
 */

public class SecurityTokenHolder extends BaseApiResponse {
    /**
     * The array reference is stored and returned as given, so setter and getter callers share it;
     * null is kept.
     */
    private SecurityToken[] tokens;

    public void setTokens(SecurityToken[] tokens) {
        this.tokens = tokens;
    }

    public SecurityToken[] getTokens() {
        return tokens;
    }
}
