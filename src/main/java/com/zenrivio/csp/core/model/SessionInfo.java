package com.zenrivio.csp.core.model;

import com.zenrivio.csp.common.api.response.BaseApiResponse;

/**
 * Holds SessionInfo
 */
public class SessionInfo extends BaseApiResponse {

    /**
     * Stays null until setToken is called; any value is stored unchecked.
     */
    private String token;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

}
