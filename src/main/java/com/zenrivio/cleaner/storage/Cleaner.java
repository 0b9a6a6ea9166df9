package com.zenrivio.cleaner.storage;

import android.content.Context;

import java.io.File;

/**
 * One kind of storage junk (app caches, thumbnails, temp files, downloads). run reports each
 * file or directory it takes to the listener, and deletes it unless the cleaner only scans.
 */
public interface Cleaner {
    String getName();

    /** Cleaners run in ascending priority. */
    int getPriority();

    void run(Context applicationContext, BaseCleaner.CleanListener listener);

    boolean isOwnedDir(File dir);

    void reset();

    void setScanOnly(boolean scanOnly);
}
