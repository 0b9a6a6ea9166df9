package com.zenrivio.vsm;

import android.content.Context;
import android.util.AttributeSet;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.vsm.sdk.SdkRegistry;

import java.util.HashMap;
import java.util.Map;

/**
 * The registry the virus scan managers are registered in when the component names no other.
 */
public class DefaultBuilder implements SdkRegistry {
    private final Map<String, Object> managers = new HashMap<String, Object>();

    public DefaultBuilder(Context context, AttributeSet attrs) {
    }

    @Override
    public synchronized void registerManager(String name, Object obj) {
        if (managers.containsKey(name)) {
            throw new IllegalStateException(name + " is registered already");
        }
        managers.put(name, obj);
    }

    @Override
    public void beginInit() {
        Log2.debug("DefaultBuilder", "registering the virus scan managers");
    }

    @Override
    public void endInit() {
        Log2.debug("DefaultBuilder", managers.size() + " virus scan managers registered");
    }
}
