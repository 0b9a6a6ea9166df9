/*
 * Framework item named "mfe.provider" that receives Provider children through the inflater
 * container callback and keeps them in a concurrent map keyed by provider name. getProvider wraps
 * the registered provider, or null when none is registered, in a new FallbackProvider on each
 * call, so values in the provider's storage take precedence.
 */
package com.zenrivio.android.provider;

import android.content.Context;
import android.util.Log;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.android.framework.BaseFrameworkItem;
import com.zenrivio.android.inflater.Inflater;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ProviderManagerImpl extends BaseFrameworkItem implements Inflater.Container<Object>, ProviderManager {

    private final Map<String, Provider> providers = new ConcurrentHashMap<>();

    public ProviderManagerImpl(Context context) {
        super(context);
    }

    @Override
    public Provider getProvider(String providerName) {
        return new FallbackProvider(getContext(), providerName, providers.get(providerName));
    }

    @Override
    public String getName2() {
        return "mfe.provider";
    }

    protected final void addProvider(Provider provider) {
        // A second provider with the same name replaces the first; the replaced one is only logged
        // at warn level.
        Provider old = providers.put(provider.getProviderName(), provider);

        if (old == null) {
            if (Log2.isLoggable("ProviderManagerImpl", Log.DEBUG)) {
                Log2.debug("ProviderManagerImpl", "Added Provider(" + provider.getProviderName() + " - " + provider + ")");
            }
        } else {
            if (Log2.isLoggable("ProviderManagerImpl", Log.WARN)) {
                Log2.warn("ProviderManagerImpl", "Replaced provider(" + provider.getProviderName() + " - " + provider + ") with provider(" + old + ")");
            }
        }
    }

    @Override
    public void addChild(Object obj) {
        // Children that are not Provider instances are not stored; they only produce a warning.
        if (obj instanceof Provider) {
            addProvider((Provider) obj);
        } else {
            if (Log2.isLoggable("ProviderManagerImpl", Log.WARN)) {
                Log2.warn("ProviderManagerImpl", "addItem() doesn't support " + obj.getClass());
            }
        }
    }

    @Override
    public void onFinishInflate() {
    }

}
