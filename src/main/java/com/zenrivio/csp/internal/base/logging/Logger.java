/*
 * Declares the logging operations that LogManager forwards to and that AsyncFileLogger and its
 * subclass implement.
 */
package com.zenrivio.csp.internal.base.logging;

public interface Logger {
    void debug(final String tag, final String msg);
    void warning(final String tag, final String msg,
            final Throwable exc);
    boolean isLoggable(String tag, int level);
    void info(final String tag, final String msg);
    void error(final String tag, final String msg);
}
