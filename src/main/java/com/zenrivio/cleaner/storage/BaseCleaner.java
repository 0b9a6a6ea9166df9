package com.zenrivio.cleaner.storage;

import java.io.File;

public abstract class BaseCleaner implements Cleaner {
    public interface CleanListener {
        /** Called for each file or directory the cleaner takes, before it is deleted. */
        void onCleaned(File file);
    }

    private volatile boolean scanOnly = false;

    @Override
    public void setScanOnly(boolean scanOnly) {
        this.scanOnly = scanOnly;
    }

    protected boolean isScanOnly() {
        return scanOnly;
    }
}
