package com.ixsarix.utils.logging;

/**
 * The debug-logging configuration JSON as Gson reads it: {"loggingConfig": {...}}.
 */
public class LoggingConfigHolder {

    private LoggingConfig loggingConfig;

    public LoggingConfig getLoggingConfig() {
        return loggingConfig;
    }
}
