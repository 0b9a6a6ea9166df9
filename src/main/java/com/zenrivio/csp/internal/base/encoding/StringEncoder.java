package com.zenrivio.csp.internal.base.encoding;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * One-way encoding of device identifiers (MAC, SSID, host, ids): the upper-case hex of their
 * SHA-256 digest, so the raw value never leaves the device.
 */
public class StringEncoder {

    /**
     * Returns null for null input or when the digest is not available.
     */
    public static String encode(String value) {
        if (value == null) {
            return null;
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02X", b));
            }
            return hex.toString();
        } catch (Exception e) {
            return null;
        }
    }
}
