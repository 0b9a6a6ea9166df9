package com.intel.asf;

/* Stand-in of the Intel ASF device security service (not served, and a service of the device): see SecurityManager. */
public class FilesystemException extends Exception {
    public FilesystemException(String message) {
        super(message);
    }
}
