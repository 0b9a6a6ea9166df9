/*
 * Declares one method returning the client id; ClientIdManager implements it.
 */
package com.elmetor.analytics.plugin.csp.identity;

public interface ClientIdProvider {

    String getClientId();
}
