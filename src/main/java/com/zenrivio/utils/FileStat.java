package com.zenrivio.utils;

/**
 * The status of a file-system entry as the native stat call gives it. Type 6 is a symbolic link.
 */
public class FileStat {
    private final int type;

    public FileStat() {
        this(0);
    }

    public FileStat(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
