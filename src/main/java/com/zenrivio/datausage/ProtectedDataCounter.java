package com.zenrivio.datausage;

import java.util.Locale;

/**
 * The amount of data that Wi-Fi protection has kept safe, as the Wi-Fi activity report shows it.
 * Nothing in the app adds to it yet, so it stays at zero and the report shows only the issue count.
 */
public final class ProtectedDataCounter {
    private static final ProtectedDataCounter INSTANCE = new ProtectedDataCounter();
    private static final String[] UNITS = {"B", "KB", "MB", "GB", "TB"};

    private long protectedBytes = 0;

    private ProtectedDataCounter() {
    }

    public static ProtectedDataCounter getInstance() {
        return INSTANCE;
    }

    public synchronized long getProtectedBytes() {
        return protectedBytes;
    }

    /** The protected amount in its largest whole unit, e.g. "1.5 MB". */
    public synchronized String getProtectedSize() {
        double size = protectedBytes;
        int unit = 0;
        while (size >= 1024 && unit < UNITS.length - 1) {
            size /= 1024;
            unit++;
        }
        return (unit == 0) ? protectedBytes + " " + UNITS[0] : String.format(Locale.US, "%.1f %s", size, UNITS[unit]);
    }
}
