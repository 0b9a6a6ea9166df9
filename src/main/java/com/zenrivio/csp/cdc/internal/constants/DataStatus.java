package com.zenrivio.csp.cdc.internal.constants;

/**
 * Whether cached CDC data is fresh or was served stale while a refresh runs.
 */
public enum DataStatus {
    DATA_STATUS_FRESH("fresh"),
    DATA_STATUS_STALE("stale");

    private final String value;

    DataStatus(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
