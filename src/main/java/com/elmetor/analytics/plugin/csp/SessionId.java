/*
 * Hands out a random UUID session id, which is reused while calls arrive within the timeout of one
 * another and replaced once a gap exceeds it.
 */
package com.elmetor.analytics.plugin.csp;

import java.util.UUID;

public class SessionId implements SessionIdProvider {

    private String sessionId;
    private long timeoutMillis;
    private long lastAccessMillis;

    public SessionId(long timeout) {
        this.timeoutMillis = timeout;
    }

    @Override
    public String getSessionId() {
        long accessMillis = System.currentTimeMillis();
        if(sessionId == null || (accessMillis - lastAccessMillis) > timeoutMillis) {
            sessionId = UUID.randomUUID().toString();
        }
        lastAccessMillis = accessMillis;
        return sessionId;
    }
}
