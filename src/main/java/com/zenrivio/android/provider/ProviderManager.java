/*
 * Resolves a Provider by name; ProviderManagerImpl and ProviderManagerDelegate implement it.
 */
package com.zenrivio.android.provider;

public interface ProviderManager {

    Provider getProvider(String name);

}
