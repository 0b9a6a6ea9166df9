/*
 * Keeps string lists for the whole process, keyed by a query and a database name; the single
 * instance is created lazily with double-checked locking on a volatile field. Lists are stored and
 * returned as the same objects, so changing a returned list changes the cached entry.
 */
package com.zenrivio.csp.internal.base.database;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

public class StringListCache {
    private static final String TAG = StringListCache.class.getSimpleName();

    // Singleton holding string lists keyed by query and database name.
    private volatile static StringListCache instance = null;
    private ConcurrentHashMap<String, ArrayList<String>> cache = null;

    private StringListCache() {
        cache = new ConcurrentHashMap<String, ArrayList<String>>();
    }

    public static StringListCache getInstance()
    {
        if (instance == null)
        {
            synchronized(StringListCache.class)
            {
                if (instance == null)
                {
                    instance = new StringListCache();
                }
            }
        }
        return instance;
    }

    private String buildKey(String query, String prevDBName)
    {
        // A null part becomes the text "null", so null and "null" map to the same key.
        return query + "|" + prevDBName;
    }

    public ArrayList<String> getList(String query, String prevDBName)
    {
        // Returns null when nothing was stored for that pair.
        return cache.get(buildKey(query, prevDBName));
    }

    public void putList(String query, String prevDBName, ArrayList<String> valueList)
    {
        cache.put(buildKey(query, prevDBName), valueList);
    }
}
