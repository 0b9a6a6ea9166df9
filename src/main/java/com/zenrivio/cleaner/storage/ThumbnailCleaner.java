/*
 * Clears the contents of the DCIM thumbnail directory as a storage clean task. It also records
 * that directory's path, so that isOwnedDir matches it without regard to case after a run.
 */
package com.zenrivio.cleaner.storage;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;

public final class ThumbnailCleaner extends StorageCleanTask {
    private String cachePath = null;

    @Override
    public String getName() {
        return "ext.thumbnail";
    }

    @Override
    public void run(final Context applicationContext, final BaseCleaner.CleanListener listener) {
        final File dir = StorageUtils.getThumbnailDir();
        this.cachePath = dir.getAbsolutePath();
        clearDirectory(dir);
        // The listener hears about the directory after the clearDirectory call regardless of that
        // call's outcome; a null listener is skipped.
        if (listener != null) {
            listener.onCleaned(dir);
        }
    }

    @Override
    public int getPriority() {
        return 20;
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
    public void reset() {}
}
