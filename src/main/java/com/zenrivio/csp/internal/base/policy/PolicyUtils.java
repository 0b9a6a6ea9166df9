package com.zenrivio.csp.internal.base.policy;

import android.content.Context;

import com.zenrivio.csp.internal.base.BaseComponent;
import com.zenrivio.csp.internal.base.device.DataUtils2;
import com.zenrivio.csp.internal.constants.PolicyLookup;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Helpers over policy settings.
 */
public class PolicyUtils {
    private static final long DEFAULT_RETRY_DELAY = 15 * 60;

    /**
     * Parses "name:number,name2:number" into a map; malformed entries are left out. Null gives null.
     */
    public static ConcurrentHashMap<String, Integer> toConcurrentMap(String pairs) {
        if (pairs == null) {
            return null;
        }
        ConcurrentHashMap<String, Integer> map = new ConcurrentHashMap<String, Integer>();
        for (String pair : pairs.split(",")) {
            String[] parts = pair.split(":");
            if (parts.length == 2) {
                try {
                    map.put(parts[0].trim(), Integer.valueOf(parts[1].trim()));
                } catch (NumberFormatException e) {
                    // skipped
                }
            }
        }
        return map;
    }

    /**
     * Delay before a failed task runs again: the policy's "retry_delay" when above zero, else
     * 15 minutes.
     */
    public static long getRetryDelay(Context context, String appId, BaseComponent parent) {
        PolicyClient client = new PolicyClient(context, true);
        client.setParent(parent);
        PolicyResult result = client.getSerializedPolicy(appId, PolicyLookup.cacheThenDefault);
        if (result != null && result.getPolicy() != null) {
            int delay = DataUtils2.parseIntOrDefault(result.getPolicy().getParamMap().get("retry_delay"));
            if (delay > 0) {
                return delay;
            }
        }
        return DEFAULT_RETRY_DELAY;
    }
}
