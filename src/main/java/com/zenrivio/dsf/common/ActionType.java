package com.zenrivio.dsf.common;

/**
 * Actions taken on a threat; the type string is what ScanState.performAction receives.
 */
public enum ActionType {
    Delete("delete"), AsyncDelete("async_delete"), Quarantine("quarantine"), Trust("trust");

    private final String typeString;

    ActionType(String typeString) {
        this.typeString = typeString;
    }

    public String getTypeString() {
        return typeString;
    }
}
