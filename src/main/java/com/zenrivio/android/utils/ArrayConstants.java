package com.zenrivio.android.utils;

/**
 * Shared empty arrays.
 */
public final class ArrayConstants {
    public static final String[] EMPTY_STRING_ARRAY = new String[0];

    private ArrayConstants() {
    }
}
