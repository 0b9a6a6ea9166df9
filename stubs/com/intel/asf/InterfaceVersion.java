package com.intel.asf;

/* Stand-in of the Intel ASF device security service (not served, and a service of the device): see SecurityManager. */
public class InterfaceVersion {
    public final int major;
    public final int minor;

    public InterfaceVersion(int major, int minor) {
        this.major = major;
        this.minor = minor;
    }
}
