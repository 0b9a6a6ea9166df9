/*
 * Finds an EventConfig for an app id and event id in serialized policy. When the requested app
 * yields none, it falls back to the default app id's policy. Each app's policy is fetched through
 * PolicyClient on first use and cached in this instance's map. A static fair lock serializes
 * lookups across all instances.
 */
package com.zenrivio.csp.internal.base.analytics;

import android.content.Context;

import com.zenrivio.csp.internal.base.device.DataUtils2;
import com.zenrivio.csp.internal.base.device.DatabaseSetup;
import com.zenrivio.csp.internal.base.policy.PolicyClient;
import com.zenrivio.csp.internal.base.policy.PolicyData;
import com.zenrivio.csp.internal.base.policy.PolicyResult;
import com.zenrivio.csp.internal.constants.PolicyLookup;

import java.util.HashMap;
import java.util.concurrent.locks.ReentrantLock;

public class PolicyResolver {

    private static final String TAG = PolicyResolver.class.getSimpleName();
    private Context context = null;
    private HashMap<String, PolicyData> cache = new HashMap<>();
    private static ReentrantLock lock = new ReentrantLock(true);

    public PolicyResolver(Context ctx) {
        context = ctx;
    }

    /**
     * The fallback also runs when the first app's policy exists but has no entry for eventId.
     */
    public EventConfig resolve(String ppId, String eventId) {
        EventConfig ec = lookup(ppId, eventId);
        if(ec == null) {
            ec = lookup("YOUR_CSP_APP_ID", eventId);
        }
        return ec;
    }

    public EventConfig lookup(String ppId, String eventId) {
        // Invalid ids return null before the lock is taken.
        if(!DatabaseSetup.isValidLength(ppId) || !DataUtils2.isNonBlank(eventId)) {
            return null;
        }
        lock.lock();
        try {
            PolicyData pcy = cache.get(ppId);
            if(pcy == null) {
                PolicyClient client = new PolicyClient(context, false, true);
                // Only the default app id may fall back to defaults. Other ids read from the cache
                // alone.
                PolicyLookup pcyFlags = PolicyLookup.cache;

                if("YOUR_CSP_APP_ID".equalsIgnoreCase(ppId)) {
                    pcyFlags = PolicyLookup.cacheThenDefault;
                }
                PolicyResult pr = client.getSerializedPolicy(ppId, pcyFlags);
                // A failed fetch is not cached, so the next lookup tries again.
                if(pr != null && pr.getPolicyData() != null) {
                    pcy = pr.getPolicyData();
                    cache.put(ppId, pcy);
                }
            }
            if(pcy == null) {
                return null;
            }
            return pcy.getAnalytics(eventId);
        } finally {
            lock.unlock();
        }
    }
}
