package com.intel.asf;

/* Stand-in of the Intel ASF device security service (not served, and a service of the device): see SecurityManager. */
public interface FilesystemSecurityManager {
    int addWatch(String path) throws FilesystemException;

    void clearWatches() throws FilesystemException;

    void setOnSecurityEventListener(OnSecurityEventListener listener);
}
