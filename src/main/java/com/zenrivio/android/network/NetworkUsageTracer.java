/*
 * Writes one INFO line per request or response size under the "NetworkUsageTracer" tag, and does
 * nothing unless that tag is loggable at INFO. NetworkManagerImpl also calls isEnabled to decide
 * whether connections get wrapped.
 */
package com.zenrivio.android.network;

import android.util.Log;

import com.zenrivio.android.diagnostics.Log2;

import java.net.URL;

/**
 * Traces the network usage to the log.
 */
public final class NetworkUsageTracer {

    /**
     * For example, logRequest(url, 512) writes "Request[ok]: (512) to (<url>)."; the response
     * variants add the code or message after the size.
     */
    public static void logRequest(URL url, long size) {
        if (isEnabled()) {
            // The message is only built when tracing is on, so disabled tracing costs a single
            // loggability check.
            Log2.info("NetworkUsageTracer",
                    "Request[ok]: ("
                            + size
                            + ")"
                            + " to ("
                            + url
                            + ").");
        }
    }

    public static void logResponse(URL url, long size) {
        if (isEnabled()) {
            Log2.info("NetworkUsageTracer",
                    "Response[ok]: ("
                            + size
                            + ")"
                            + " from ("
                            + url
                            + ").");
        }
    }

    public static void logResponseCode(URL url, long size, int code) {
        if (isEnabled()) {
            Log2.info("NetworkUsageTracer",
                    "Response[ok]: ("
                            + size
                            + ", "
                            + code
                            + ")"
                            + " from ("
                            + url
                            + ").");
        }
    }

    public static void logResponseMessage(URL url, long size, String msg) {
        if (isEnabled()) {
            Log2.info("NetworkUsageTracer",
                    "Response[ok]: ("
                            + size
                            + ", "
                            + msg
                            + ")"
                            + " from ("
                            + url
                            + ").");
        }
    }

    /**
     * Shared by every log method here and by NetworkManagerImpl.
     */
    public static boolean isEnabled() {
        return Log2.isLoggable("NetworkUsageTracer", Log.INFO);
    }

}
