package com.zenrivio.android.gti.result;

/**
 * The status of a lookup. Type 0 is no error, 1 a request that never got an answer, 2 an HTTP
 * status other than 200 (the code), 3 an error the server reported for the URL.
 */
public class GtiError {
    private final int type;
    private final int code;
    private final String message;

    public GtiError(int type, int code) {
        this(type, code, null);
    }

    public GtiError(int type, int code, String message) {
        this.type = type;
        this.code = code;
        this.message = message;
    }

    public int getType() {
        return type;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
