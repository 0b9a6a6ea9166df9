/*
 * Named source of string values, read by key with a caller default.
 */
package com.zenrivio.android.provider;

public interface Provider {

    String getProviderName();

    String getOrDefault(String key, String def);

}
