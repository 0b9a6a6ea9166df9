package com.zenrivio.data.storage;

/**
 * The data usage settings, as the settings screens name them.
 */
public final class DataStorage extends ConfigStorage {
    private DataStorage() {
    }
}
