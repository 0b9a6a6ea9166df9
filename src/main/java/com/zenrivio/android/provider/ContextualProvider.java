/*
 * Lets string resources of the app override provider values. getOrDefault asks getResourceString,
 * which builds the resource name from getProviderName() and the key, and falls back to the
 * caller's default when no resource exists or the lookup throws.
 */
package com.zenrivio.android.provider;

import android.content.Context;
import android.util.Log;

import com.zenrivio.android.diagnostics.Log2;

public abstract class ContextualProvider implements Provider {
    protected final Context context;

    public ContextualProvider(Context context)
    {
        this.context = context.getApplicationContext();
    }

    protected final String getResourceString(String key)
    {
        String val = null;
        try {
            int id = getIdentifier2(key, "string");

            // getIdentifier returns 0 when no resource has that name, leaving the result null.
            if (id != 0) {
                val = context.getResources().getString(id);
            }
        }
        catch (Exception ex)
        {
            if (Log2.isLoggable("ContextualProvider", Log.WARN)) {
                Log2.warn("ContextualProvider", "getString(" + key + ") - [" + getProviderName() + "]", ex);
            }
        }

        return val;
    }

    @Override
    public String getOrDefault(String key, String def)
    {
        String val = getResourceString(key);

        if (val != null) {
            def = val;
        }

        return def;
    }

    protected int getIdentifier2(String resId, String type) {
        String name = getProviderName() + "_" + resId;
        // Dots and any other non-word characters become underscores, so provider "provider.device"
        // and key "os_ver" give "provider_device_os_ver".
        resId = name.replaceAll("[^\\w_]", "_");
        return context.getResources().getIdentifier(resId, type, context.getPackageName());
    }

}
