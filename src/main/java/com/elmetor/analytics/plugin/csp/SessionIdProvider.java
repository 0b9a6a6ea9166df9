/*
 * Interface through which the CSP sink gets the session id it stamps on events.
 */
package com.elmetor.analytics.plugin.csp;

public interface SessionIdProvider {

    String getSessionId();
}
