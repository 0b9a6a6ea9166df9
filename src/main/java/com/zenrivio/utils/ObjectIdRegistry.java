/*
 * Maps long IDs to objects in a static map until they are unregistered; unregister returns the
 * object, or null for an unknown ID. IDs count up by one from a seed built from the process ID and
 * a random number, then shifted into the upper 32 bits.
 */
package com.zenrivio.utils;

import android.os.SystemClock;

import java.util.HashMap;
import java.util.Random;

public class ObjectIdRegistry {
    private static final HashMap<Long, Object> registry = new HashMap();
    private static long nextId = (long)(android.os.Process.myPid() << 16) + (long)(new Random(SystemClock.elapsedRealtime())).nextInt(32767) << 32;

    public ObjectIdRegistry() {
    }

    public static synchronized long register(Object object) {
        registry.put(Long.valueOf(nextId), object);
        return nextId++;
    }

    public static synchronized Object unregister(long id) {
        return registry.remove(Long.valueOf(id));
    }
}
