package com.zenrivio.capability;

import android.content.Context;
import android.util.AttributeSet;

import com.zenrivio.android.framework.FrameworkManager;
import com.zenrivio.android.framework.Module;
import com.zenrivio.android.inflater.Inflater;

import java.util.HashMap;
import java.util.Map;

/**
 * The device's capabilities, as the framework declares them (its children). Every instance sees the
 * same capabilities; getCapability gives only an available one. Once inflated, it registers itself
 * with the framework as the module "mfe:CapabilityManager".
 */
public class CapabilityManager implements Inflater.Container<Object>, Module {

    private static final Map<String, Capability> capabilities = new HashMap<String, Capability>();

    private final Context context;

    public CapabilityManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public CapabilityManager(Context context, AttributeSet attrs) {
        this(context);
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
        FrameworkManager.getInstance(context).registerModule(this);
    }

    @Override
    public void start() {
    }

    @Override
    public void stop() {
    }

    @Override
    public void reload() {
    }

    @Override
    public String getName2() {
        return "mfe:CapabilityManager";
    }

    public Capability getCapability(String name) {
        synchronized (capabilities) {
            Capability capability = capabilities.get(name);
            return capability != null && capability.isAvailable() ? capability : null;
        }
    }
}
