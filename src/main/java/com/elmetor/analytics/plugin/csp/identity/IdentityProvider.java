/*
 * Declares the single getId method shared by the GUID, advertising-id and fallback providers.
 */
package com.elmetor.analytics.plugin.csp.identity;

public interface IdentityProvider {

    String getId();
}
