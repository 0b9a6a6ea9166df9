package com.zenrivio.mdm.connmgr;

/**
 * An infected item (its path) found by a scan, as a device-management client hears of it.
 */
public class InfectedItem {
    public final String path;

    public InfectedItem(String path) {
        this.path = path;
    }
}
