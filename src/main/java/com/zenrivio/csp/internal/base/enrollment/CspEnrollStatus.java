package com.zenrivio.csp.internal.base.enrollment;

/**
 * Enrollment state of the device client id, as stored in tb_deviceinfo.
 */
public enum CspEnrollStatus {
    OFFLINE("offline"),
    ENROLLED("enrolled"),
    REGISTERED("registered");

    private final String value;

    CspEnrollStatus(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public String getValueString() {
        return value;
    }
}
