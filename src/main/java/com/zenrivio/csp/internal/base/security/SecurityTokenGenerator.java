package com.zenrivio.csp.internal.base.security;

import android.util.Base64;

import com.zenrivio.csp.internal.constants.SecurityToken;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Builds the signing headers of a request: the signing key is derived from the secret with
 * PBKDF2 (salt: label, key data, extra and enrollment id; the given iterations), a random nonce of "cycles"
 * characters is drawn, and an HMAC-SHA256 is taken over method, payload digest, time, nonce, host
 * and address.
 */
public class SecurityTokenGenerator {
    private static final String NONCE_CHARS = "0123456789abcdefghijklmnopqrstuvwxyz";
    private final String keyData;
    private final String secret;
    private final String enrollId;
    private final String extra;
    private final String label;
    private final int iterations;
    private final int cycles;

    public SecurityTokenGenerator(String keyData, String secret, String enrollId, String extra,
                                  String label, int iterations, int cycles) {
        this.keyData = keyData;
        this.secret = secret;
        this.enrollId = enrollId == null ? "" : enrollId;
        this.extra = extra == null ? "" : extra;
        this.label = label;
        this.iterations = iterations > 0 ? iterations : 1;
        this.cycles = cycles > 0 ? cycles : 1;
    }

    /**
     * @param mock when true the nonce is all zeros, so the same input gives the same signature
     */
    public List<SecurityToken> generateTokens(String method, String payload, String utcTimestamp,
                                              String host, String ipAddress, boolean mock) throws Exception {
        StringBuilder nonce = new StringBuilder();
        SecureRandom random = new SecureRandom();
        for (int i = 0; i < cycles; i++) {
            nonce.append(mock ? '0' : NONCE_CHARS.charAt(random.nextInt(NONCE_CHARS.length())));
        }
        byte[] payloadDigest = MessageDigest.getInstance("SHA-256")
                .digest((payload == null ? "" : payload).getBytes(StandardCharsets.UTF_8));
        String canonical = method + "\n" + Base64.encodeToString(payloadDigest, Base64.NO_WRAP) + "\n"
                + utcTimestamp + "\n" + nonce + "\n" + host + "\n" + ipAddress;

        String salt = label + keyData + extra + enrollId;
        byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(
                new PBEKeySpec(secret.toCharArray(), (salt.isEmpty() ? "csp" : salt).getBytes(StandardCharsets.UTF_8),
                        iterations, 256)).getEncoded();
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        String signature = Base64.encodeToString(mac.doFinal(canonical.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);

        List<SecurityToken> tokens = new ArrayList<SecurityToken>();
        tokens.add(new SecurityToken("x-csp-key", keyData));
        tokens.add(new SecurityToken("x-csp-version", label));
        tokens.add(new SecurityToken("x-csp-clientid", enrollId));
        tokens.add(new SecurityToken("x-csp-timestamp", utcTimestamp));
        tokens.add(new SecurityToken("x-csp-nonce", nonce.toString()));
        tokens.add(new SecurityToken("x-csp-signature", signature));
        return tokens;
    }
}
