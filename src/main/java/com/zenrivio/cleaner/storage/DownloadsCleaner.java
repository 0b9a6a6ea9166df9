/*
 * Cleans the public Downloads directory as a storage clean task. Each run records that directory's
 * absolute path before cleaning it, and isOwnedDir compares later directories against that path
 * without regard to case.
 */
package com.zenrivio.cleaner.storage;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;

public final class DownloadsCleaner extends StorageCleanTask {
    private String cachePath = null;

    @Override
    public String getName() {
        return "ext.sysdownload";
    }

    @Override
    public void run(final Context applicationContext, final BaseCleaner.CleanListener listener) {
        final File dir = StorageUtils.getDownloadsDir();
        // The path must be recorded before cleaning, because until run has been called cachePath
        // is null and isOwnedDir returns false for every directory.
        this.cachePath = dir.getAbsolutePath();
        clean(dir, listener);
    }

    @Override
    public int getPriority() {
        return 30;
    }

    @Override
    public boolean isOwnedDir(File dir) {
        boolean found = false;
        if (dir != null && dir.exists() && dir.isDirectory()) {
            String path = dir.getAbsolutePath();
            if (!TextUtils.isEmpty(path) && path.equalsIgnoreCase(this.cachePath)) {
                found = true;
            }
        }
        return found;
    }

    @Override
    public void reset() {

    }
}
