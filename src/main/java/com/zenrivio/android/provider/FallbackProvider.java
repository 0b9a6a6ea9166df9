/*
 * Provider backed by an editable storage named after the provider. A key present in storage is
 * always read from it, so stored values override the wrapped provider; keys absent from storage go
 * to the fallback, and with no fallback the storage answers with the default.
 */
package com.zenrivio.android.provider;

import android.content.Context;

import com.zenrivio.android.settings.EditableStorage;
import com.zenrivio.android.settings.StorageManagerDelegate;

final class FallbackProvider implements Provider {

    private final String providerName;
    private final EditableStorage delegate;
    private final Provider fallback;

    public FallbackProvider(final Context context, final String providerName, final Provider fallbackProvider) {
        this.providerName = providerName;
        this.delegate = (EditableStorage) new StorageManagerDelegate(context).getStorage(providerName);
        this.fallback = fallbackProvider;
    }

    @Override
    public String getProviderName() {
        return providerName;
    }

    @Override
    public String getOrDefault(String key, String def) {
        if (fallback == null || delegate.contains(key)) {
            return delegate.getString(key, def);
        }
        return fallback.getOrDefault(key, def);
    }
}
