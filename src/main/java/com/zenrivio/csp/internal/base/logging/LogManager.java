package com.zenrivio.csp.internal.base.logging;

/**
 * Static holder for the application logger. LogSetup installs an
 * ExternalStorageLogger when logging is enabled.
 */
public class LogManager {

    /**
     * Volatile field with synchronized accessors, shared by all threads.
     */
    private static volatile Logger logger = null;

    /**
     * Used to retrieve the logger shared by all callers.
     *
     * @return the logger
     */
    public static synchronized Logger getLogger() {
        return logger;
    }

    /**
     * Used to set the logger shared by all callers.
     *
     * @param logger the logger to set
     */
    public static synchronized void setLogger(final Logger logger) {
        LogManager.logger = logger;
    }

    public static void debug(final String tag, final String msg) {
        // Read once into a local, so a concurrent setLogger cannot change it between the null
        // check and the call.
        final Logger logger = getLogger();
        if (logger != null)
            logger.debug(tag, (msg + "-Thread_Id is-" + Thread.currentThread()
                    .getId()));
    }

    public static void warning(final String tag, final String msg, final Throwable exc) {
        final Logger logger = getLogger();
        if (logger != null)
            logger.warning(tag, msg, exc);
    }

    public static boolean isLoggable(String tag, int level) {
        final Logger logger = getLogger();
        // Returns false while no logger is installed.
        return logger != null && logger.isLoggable(tag, level);
    }

    public static void info(final String tag, final String msg) {
        final Logger logger = getLogger();
        if (logger != null)
            logger.info(tag, (msg + "-Thread_Id is-" + Thread.currentThread()
                    .getId()));
    }

    public static void error(final String tag, final String msg) {
        final Logger logger = getLogger();
        if (logger != null)
            logger.error(tag, (msg + "-Thread_Id is-" + Thread.currentThread()
                    .getId()));
    }
}
