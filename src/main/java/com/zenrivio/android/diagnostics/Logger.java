package com.zenrivio.android.diagnostics;

/**
 * Sink for tagged messages at android.util.Log levels, installed process-wide through Log2.
 * Callers check isLoggable before building costly messages. An implementation may treat setEnabled
 * as a no-op and report every level loggable, as FileLogger2 does. Each level has a plain form and
 * a form that also records a Throwable's stack trace.
 */
public interface Logger
{
    /**
     * Send a {@link android.util.Log#VERBOSE} log message.
     * @param tag The tag
     * @param msg The message you would like logged.
     */
    public void verbose(String tag, String msg);
    /**
     * Send a {@link android.util.Log#VERBOSE} log message and log the exception.
     * @param tag The tag
     * @param msg The message you would like logged.
     * @param tr An exception to log
     */
    public void verbose(String tag, String msg, Throwable tr);

    /**
     * Enable or disable logging
     *
     * @param isEnabled True to enable, false to disable.
     */
    public void setEnabled(boolean isEnabled);

    /**
     * Checks to see whether or not a log for the specified tag is loggable at the specified level.
     * @param tag The tag
     * @param level The level
     * @return True if a log message with the specified tag and level will be output.
     */
    public boolean isLoggable(String tag, int level);
    /**
     * Send a {@link android.util.Log#DEBUG} log message.
     * @param tag The tag
     * @param msg The message you would like logged.
     */
    public void debug(String tag, String msg);
    /**
     * Send a {@link android.util.Log#DEBUG} log message and log the exception.
     * @param tag The tag
     * @param msg The message you would like logged.
     * @param tr An exception to log
     */
    public void debug(String tag, String msg, Throwable tr);

    /**
     * Send an {@link android.util.Log#INFO} log message.
     * @param tag The tag
     * @param msg The message you would like logged.
     */
    public void info(String tag, String msg);
    /**
     * Send an {@link android.util.Log#INFO} log message and log the exception.
     * @param tag The tag
     * @param msg The message you would like logged.
     * @param tr An exception to log
     */
    public void info(String tag, String msg, Throwable tr);
        /**
     * Send a {@link android.util.Log#WARN} log message.
     * @param tag The tag
     * @param msg The message you would like logged.
     */
    public void warn(String tag, String msg);
    /**
     * Send a {@link android.util.Log#WARN} log message and log the exception.
     * @param tag The tag
     * @param msg The message you would like logged.
     * @param tr An exception to log
     */
    public void warn(String tag, String msg, Throwable tr);

    /**
     * Send an {@link android.util.Log#ERROR} log message.
     * @param tag The tag
     * @param msg The message you would like logged.
     */
    public void error(String tag, String msg);
    /**
     * Send a {@link android.util.Log#ERROR} log message and log the exception.
     * @param tag The tag
     * @param msg The message you would like logged.
     * @param tr An exception to log
     */
    public void error(String tag, String msg, Throwable tr);
}
