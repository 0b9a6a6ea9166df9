package com.intel.asf;

/* Stand-in of the Intel ASF device security service (not served, and a service of the device): see SecurityManager. */
public interface FilesystemSecurityEvent extends SecurityEvent {
    enum Type {
        MODIFY, DELETE, CLOSE_WRITE, SERVICE_TERMINATED
    }

    interface DirectoryEntry {
        String getPath();
    }

    Type getType();

    DirectoryEntry getDirectoryEntry();
}
