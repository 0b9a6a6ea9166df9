/*
 * Forwards getProvider to the framework item registered as "mfe.provider", caching it in a static
 * field so later instances skip the framework lookup. When no item is found, the instance keeps
 * the application context and hands out storage-only FallbackProviders with no fallback.
 */
package com.zenrivio.android.provider;

import android.content.Context;
import android.util.Log;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.android.framework.FrameworkManager;

public final class ProviderManagerDelegate implements ProviderManager {

    private static final String TAG = "ProviderManagerDelegate";

    private volatile static ProviderManager sharedDelegate;

    /**
     * The field initializer runs before the constructor body, so an instance made after a
     * successful lookup starts with the shared item.
     */
    private ProviderManager delegate = sharedDelegate;
    private Context context;

    public ProviderManagerDelegate(Context context) {
        if (delegate == null) {
            delegate = (ProviderManager) FrameworkManager.getInstance(context).findItem("mfe.provider");
            if (delegate != null) {
                sharedDelegate = delegate;
            } else {
                Log2.warn(TAG, "Implementation not found.");
                this.context = context.getApplicationContext();
            }
        }
    }

    @Override
    public Provider getProvider(String providerName) {
        Provider provider;

        if (delegate != null) {
            provider = delegate.getProvider(providerName);
        } else {
            if (Log2.isLoggable(TAG, Log.WARN)) {
                Log2.warn(TAG, "Returning default provider(" + providerName + ")");
            }
            provider = new FallbackProvider(context, providerName, null);
        }

        return provider;
    }

}
