package com.zenrivio.cleaner.storage;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Deletes the temporary files (*.tmp, *.temp) found on the external storage.
 */
public final class TempFileCleaner extends BaseCleaner {
    @Override
    public String getName() {
        return "ext.temp";
    }

    @Override
    public void run(Context applicationContext, CleanListener listener) {
        walk(Environment.getExternalStorageDirectory(), listener);
    }

    private void walk(File dir, CleanListener listener) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                walk(child, listener);
            } else {
                String name = child.getName().toLowerCase();
                if (name.endsWith(".tmp") || name.endsWith(".temp")) {
                    if (listener != null) {
                        listener.onCleaned(child);
                    }
                    if (!isScanOnly()) {
                        child.delete();
                    }
                }
            }
        }
    }

    @Override
    public int getPriority() {
        return 40;
    }

    @Override
    public boolean isOwnedDir(File dir) {
        return false;
    }

    @Override
    public void reset() {
    }
}
