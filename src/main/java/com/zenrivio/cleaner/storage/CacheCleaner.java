package com.zenrivio.cleaner.storage;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Empties this app's caches and the writable Android/data/<app>/cache directories of the
 * storages.
 */
public final class CacheCleaner extends StorageCleanTask {
    private final List<File> cacheDirs = new ArrayList<File>();

    @Override
    public String getName() {
        return "app.cache";
    }

    @Override
    public void run(Context applicationContext, CleanListener listener) {
        cacheDirs.clear();
        cacheDirs.add(applicationContext.getCacheDir());
        File ext = applicationContext.getExternalCacheDir();
        if (ext != null) {
            cacheDirs.add(ext);
        }
        List<File> appDirs = StorageUtils.findAppCacheDirs(StorageUtils.getWritableStorageDirs(applicationContext));
        if (appDirs != null) {
            for (File dir : appDirs) {
                if (!cacheDirs.contains(dir)) {
                    cacheDirs.add(dir);
                }
            }
        }
        for (File dir : cacheDirs) {
            clean(dir, listener);
        }
    }

    @Override
    public int getPriority() {
        return 10;
    }

    @Override
    public boolean isOwnedDir(File dir) {
        return dir != null && cacheDirs.contains(dir);
    }

    @Override
    public void reset() {
        cacheDirs.clear();
    }
}
