package com.zenrivio.android.settings;

/**
 * Storage and its features.
 */
public interface Storage {
    /**
     * Name of this storage.
     */
    String getName();

    /**
     * @param fromVersion Version of app code before update.
     * @param toVersion Version of app code after update.
     */
    void upgrade(int fromVersion, int toVersion);

    /**
     * Initialize.
     */
    void initialize();

    /**
     * Check whether the storage is initialized.
     */
    boolean isInitialized();
}
