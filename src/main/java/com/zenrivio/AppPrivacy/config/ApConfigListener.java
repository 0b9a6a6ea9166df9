package com.zenrivio.AppPrivacy.config;

/**
 * Told the key of each app privacy setting that changes.
 */
public interface ApConfigListener {
    void onConfigChanged(String key);
}
