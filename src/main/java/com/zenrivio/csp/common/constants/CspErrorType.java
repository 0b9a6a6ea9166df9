package com.zenrivio.csp.common.constants;

/**
 * Kinds of errors an API call reports, each with a numeric code and a description.
 */
public enum CspErrorType {
    CLIENTAPI(1, "Client API error"),
    INVALID_INPUT(2, "Invalid input"),
    NETWORK(3, "Network error"),
    UNKNOWN(4, "Unknown error");

    private final int code;
    private final String description;

    CspErrorType(int code, String description) {
        this.code = code;
        this.description = description;
    }

    public int getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }
}
