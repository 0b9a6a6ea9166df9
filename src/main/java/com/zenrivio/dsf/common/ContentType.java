package com.zenrivio.dsf.common;

/**
 * The kinds of content a scan covers. The type string is the scheme of a threat key
 * ("app://com.example").
 */
public enum ContentType {
    APP("app"), FILE("file"), SMS("sms"), MMS("mms"), URL("url");

    private final String typeString;

    ContentType(String typeString) {
        this.typeString = typeString;
    }

    public String getTypeString() {
        return typeString;
    }

    public String getTypeName() {
        return typeString;
    }

    public static ContentType fromTypeString(String type) {
        for (ContentType t : values()) {
            if (t.typeString.equals(type)) {
                return t;
            }
        }
        return null;
    }
}
