package com.zenrivio.android.configurations.core.manager;

/**
 * Told once the configuration sources are loaded.
 */
public interface ConfigCallback {
    void onLoad();
}
