/*
 * Network kinds with fixed integer codes. getValueString returns the same code as decimal text, so
 * WIFI gives "1".
 */
package com.zenrivio.csp.internal.constants;

public enum NetworkType {

    UNKNOWN(0),
    WIFI(1),
    LAN(2),
    BLUETOOTH(3),
    DIRECT(4)
    ;
    private final int value;
    private NetworkType(int value) {
        this.value = value;
    }
    public int getValue() {
        return value;
    }
    public String getValueString() {
        return String.valueOf(value);
    }
}
