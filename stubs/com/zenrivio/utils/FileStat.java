/*
 * Part of the native helper stand-in (JniHelper): the status of a file-system entry.
 */
package com.zenrivio.utils;

public class FileStat {
    public static final int TYPE_UNKNOWN = 0;
    public static final int TYPE_FILE = 1;
    public static final int TYPE_DIRECTORY = 2;
    public static final int TYPE_LINK = 6;

    private final int type;

    public FileStat() {
        this(TYPE_UNKNOWN);
    }

    public FileStat(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
