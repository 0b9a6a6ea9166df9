/*
 * Fetches the "provider.product" provider through a new ProviderManagerDelegate on every call.
 */
package com.zenrivio.android.provider;

import android.content.Context;

public class ProviderLocator {

    public static Provider getProductProvider(Context context) {
        ProviderManagerDelegate pm = new ProviderManagerDelegate(context);
        return pm.getProvider("provider.product");
    }

}
