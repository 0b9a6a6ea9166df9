package com.zenrivio.utils.access;

import java.util.HashMap;
import java.util.Map;

/** Process-wide registry of the running protected resources, by name. */
public class ProtectedResourceManager {
    private static final ProtectedResourceManager instance = new ProtectedResourceManager();
    private final Map<String, ProtectedResource> resources = new HashMap<String, ProtectedResource>();

    public static ProtectedResourceManager getInstance() {
        return instance;
    }

    public void register(ProtectedResource resource) {
        synchronized (resources) {
            resources.put(resource.getName(), resource);
        }
        resource.onStart();
    }

    public void unregister(ProtectedResource resource) {
        synchronized (resources) {
            if (resources.get(resource.getName()) == resource) {
                resources.remove(resource.getName());
            }
        }
        resource.onStop();
    }
}
