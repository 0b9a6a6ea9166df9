/*
 * Enumerates content kinds; each constant stores a type name string.
 */
package com.zenrivio.android.gti;

public enum GtiContentType {
    URL("url");
    private final String mTypeName;

    private GtiContentType(final String typeName) {
        mTypeName = typeName;
    }
}
