package com.zenrivio.android.configurations.core.manager;

import android.content.Context;

import com.zenrivio.android.configurations.core.exceptions.ConfigurationNotFoundException;

/**
 * A source of configuration values; the manager asks its sources in priority order.
 */
public interface ConfigSource {
    void initConfig(Context context);

    String getString(String key) throws ConfigurationNotFoundException;

    boolean getBoolean(String key) throws ConfigurationNotFoundException;

    long getLong(String key) throws ConfigurationNotFoundException;

    /** Fetches the values again from where they come from. */
    void syncConfig();

    boolean isSynchCompleted();
}
