/*
 * Names the triggers for context enrollment. Each constant carries the lowercase string that
 * getValue returns, for example ENROLL_IMMEDIATE gives "enroll_immediate".
 */
package com.zenrivio.csp.internal.constants;

public enum ContextEnrollmentTriggerFlag {

    NETWORK("network"),
    APPSTATUS("appstatus"),
    ENROLL_IMMEDIATE("enroll_immediate"),
    ENROLL_REGULAR("enroll_regular"),
    HEARTBEAT("heartbeat");
    private final String value;

    private ContextEnrollmentTriggerFlag(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
