package com.zenrivio.capability.filesystemsecurity;

/**
 * Watches paths of the file system: observers of a path hear of changes to files under it.
 */
public interface FileChangeMonitor {
    interface FileChangeObserver {
        void onModify(String path);

        void onDelete(String path);

        void onCloseWrite(String path);
    }

    boolean isEnabled();

    String getName();

    void stop();

    void addObserver(String filePath, FileChangeObserver observer);
}
