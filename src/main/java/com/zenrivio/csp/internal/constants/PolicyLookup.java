package com.zenrivio.csp.internal.constants;

/**
 * Where PolicyClient looks for a policy, in order.
 */
public enum PolicyLookup {
    cache,
    cacheThenDefault,
    cacheThenServer,
    cacheServerThenDefault
}
