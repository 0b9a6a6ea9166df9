package com.zenrivio.cleaner.storage;

import java.io.File;

/**
 * A cleaner of whole directories.
 */
public abstract class StorageCleanTask extends BaseCleaner {
    /** Reports each child of dir, then deletes it unless only scanning. */
    protected void clean(File dir, CleanListener listener) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (listener != null) {
                listener.onCleaned(child);
            }
            if (!isScanOnly()) {
                delete(child);
            }
        }
    }

    /** Empties dir unless only scanning; true when nothing is left in it. */
    protected boolean clearDirectory(File dir) {
        return isScanOnly() || StorageUtils.clearDirectory(dir);
    }

    static boolean delete(File file) {
        if (file.isDirectory()) {
            StorageUtils.clearDirectory(file);
        }
        return file.delete();
    }
}
