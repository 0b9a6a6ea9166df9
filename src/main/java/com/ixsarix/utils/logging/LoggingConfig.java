package com.ixsarix.utils.logging;

/**
 * Debug-logging settings read from JSON: whether logging may be turned on, how many clicks within
 * what time span turn it on, and how long it then runs.
 */
public class LoggingConfig {

    private boolean loggingEnabled;
    private int numberOfClicks;
    private long clicksTimeSpan;
    private long loggingDuration;

    public boolean isLoggingEnabled() {
        return loggingEnabled;
    }

    public int getNumberOfClicks() {
        return numberOfClicks;
    }

    public long getClicksTimeSpan() {
        return clicksTimeSpan;
    }

    public long getLoggingDuration() {
        return loggingDuration;
    }
}
