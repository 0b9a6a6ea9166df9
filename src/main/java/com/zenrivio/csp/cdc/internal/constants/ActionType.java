package com.zenrivio.csp.cdc.internal.constants;

/**
 * The action of a CDC setData call.
 */
public enum ActionType {
    ACTION_TYPE_REFRESH("refresh"),
    ACTION_TYPE_DELETE("delete");

    private final String value;

    ActionType(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
