package com.zenrivio.capability;

import android.content.Context;
import android.util.AttributeSet;

import com.zenrivio.android.inflater.Inflater;

import java.util.HashMap;
import java.util.Map;

/**
 * The device's capabilities, as the framework declares them (its children). Every instance sees the
 * same capabilities; getCapability gives only an available one.
 */
public class CapabilityManager implements Inflater.Container<Object> {

    private static final Map<String, Capability> capabilities = new HashMap<String, Capability>();

    public CapabilityManager(Context context) {
    }

    public CapabilityManager(Context context, AttributeSet attrs) {
    }

    @Override
    public void addChild(Object child) {
        if (child instanceof Capability) {
            synchronized (capabilities) {
                capabilities.put(((Capability) child).getCapabilityName(), (Capability) child);
            }
        }
    }

    @Override
    public void onFinishInflate() {
    }

    public Capability getCapability(String name) {
        synchronized (capabilities) {
            Capability capability = capabilities.get(name);
            return capability != null && capability.isAvailable() ? capability : null;
        }
    }
}
