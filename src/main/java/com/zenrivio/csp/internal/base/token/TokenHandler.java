package com.zenrivio.csp.internal.base.token;

import com.zenrivio.csp.internal.base.security.SecurityTokenGenerator;
import com.zenrivio.csp.internal.constants.SecurityToken;

import java.util.HashMap;
import java.util.List;

/**
 * Issues security tokens for a service: app/user tokens signed with the app id and user info, or
 * device tokens signed with the caller's auth key and secret and bound to the enrollment id.
 * Device tokens are kept until their duration (seconds) has passed.
 */
public class TokenHandler {
    private static final HashMap<String, CachedTokens> CACHE = new HashMap<String, CachedTokens>();
    private static final int HASH_COUNT = 1000;
    private static final int NONCE_LENGTH = 6;
    private final String appId;
    private final String userInfo;
    private final String deviceId;
    private final String authKey;
    private final String authSecret;
    private final String version;
    private final String scope;

    public TokenHandler(String appId, String userInfo, String version) {
        this(appId, userInfo, "", appId, userInfo, version, "");
    }

    public TokenHandler(String appId, String userInfo, String deviceId, String authKey, String authSecret,
                        int tokenType, String scope) {
        this(appId, userInfo, deviceId, authKey, authSecret, String.valueOf(tokenType), scope);
    }

    private TokenHandler(String appId, String userInfo, String deviceId, String authKey, String authSecret,
                         String version, String scope) {
        this.appId = appId;
        this.userInfo = userInfo;
        this.deviceId = deviceId == null ? "" : deviceId;
        this.authKey = authKey;
        this.authSecret = authSecret;
        this.version = version;
        this.scope = scope == null ? "" : scope;
    }

    /**
     * Returns null when the tokens cannot be built.
     */
    public SecurityToken[] requestTokens(String serviceName, String duration, String utcTimestamp,
                                         String host, String ipAddress) {
        return generate(serviceName, duration, utcTimestamp, host, ipAddress);
    }

    /**
     * With useCache, tokens issued earlier for the same app, user, device, service and scope are
     * returned while their duration lasts.
     */
    public SecurityToken[] requestTokensForDevice(String serviceName, String duration, String utcTimestamp,
                                                  String host, String ipAddress, boolean useCache) {
        String key = appId + "|" + userInfo + "|" + deviceId + "|" + serviceName + "|" + scope;
        long now = System.currentTimeMillis();
        synchronized (CACHE) {
            CachedTokens cached = CACHE.get(key);
            if (useCache && cached != null && cached.expiresAt > now) {
                return cached.tokens;
            }
        }
        SecurityToken[] tokens = generate(serviceName, duration, utcTimestamp, host, ipAddress);
        long seconds = parseSeconds(duration);
        if (tokens != null && seconds > 0) {
            synchronized (CACHE) {
                CACHE.put(key, new CachedTokens(tokens, now + seconds * 1000));
            }
        }
        return tokens;
    }

    private SecurityToken[] generate(String serviceName, String duration, String utcTimestamp,
                                     String host, String ipAddress) {
        if (authKey == null || authSecret == null) {
            return null;
        }
        try {
            SecurityTokenGenerator generator = new SecurityTokenGenerator(authKey, authSecret, deviceId,
                    appId + scope, version, HASH_COUNT, NONCE_LENGTH);
            List<SecurityToken> tokens = generator.generateTokens(serviceName, userInfo + duration,
                    utcTimestamp, host, ipAddress, false);
            return tokens.toArray(new SecurityToken[0]);
        } catch (Exception e) {
            return null;
        }
    }

    private static long parseSeconds(String duration) {
        try {
            return Long.parseLong(duration.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    private static class CachedTokens {
        final SecurityToken[] tokens;
        final long expiresAt;

        CachedTokens(SecurityToken[] tokens, long expiresAt) {
            this.tokens = tokens;
            this.expiresAt = expiresAt;
        }
    }
}
