/*
 * Public mutable static sync defaults. Any code can reassign them at runtime, and every later
 * reader sees the new value.
 */
package com.zenrivio.csp.internal.constants;

public class SyncDefaults {
    public static int syncMode = 0;
    public static int maxRetries = 7;
    public static boolean enabled = true;
    public static int syncIntervalSeconds = 84600;
    public static boolean autoEnroll = true;
}
