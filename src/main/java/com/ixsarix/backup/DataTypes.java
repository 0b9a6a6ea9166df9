package com.ixsarix.backup;

/** The kinds of data that are backed up and restored; mnType is the number stored with each record. */
public enum DataTypes {
    CONTACTS(0), SMS(1), CALL_LOGS(2);

    public final int mnType;

    DataTypes(int type) {
        mnType = type;
    }
}
