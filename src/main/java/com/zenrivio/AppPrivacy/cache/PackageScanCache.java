package com.zenrivio.AppPrivacy.cache;

import android.content.Context;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The packages whose real-time privacy scan result is still awaited.
 */
public class PackageScanCache {
    private static PackageScanCache instance = null;
    private final Set<String> pending = Collections.synchronizedSet(new HashSet<String>());

    public static synchronized PackageScanCache getInstance(Context context) {
        if (instance == null) {
            instance = new PackageScanCache();
        }
        return instance;
    }

    public void setPending(String packageName, boolean isPending) {
        if (isPending) {
            pending.add(packageName);
        } else {
            pending.remove(packageName);
        }
    }

    public boolean isPending(String packageName) {
        return pending.contains(packageName);
    }
}
