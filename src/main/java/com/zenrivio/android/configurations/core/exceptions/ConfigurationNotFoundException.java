package com.zenrivio.android.configurations.core.exceptions;

/**
 * A configuration source has no value for the key.
 */
public class ConfigurationNotFoundException extends Exception {
    public ConfigurationNotFoundException(String key) {
        super(key);
    }
}
