/*
 * Operation codes, each carrying the short string that getValue returns; UPDATE's string is "upd".
 */
package com.zenrivio.csp.internal.constants;

public enum OpCode {

    GET("get"),
    ADD("add"),
    UPDATE("upd"),
    RESET("reset");
    private final String value;

    private OpCode(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
