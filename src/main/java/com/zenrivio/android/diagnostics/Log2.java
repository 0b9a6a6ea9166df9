package com.zenrivio.android.diagnostics;

/**
 * Static facade over one process-wide Logger. While none is set, every call does nothing and
 * isLoggable returns false.
 */
public final class Log2 {
	/**
	 * Volatile and accessed through synchronized methods, so a logger set on one thread is seen by
	 * all.
	 */
	private static volatile Logger logger = null;

	public synchronized static Logger getLogger(){
		return logger;
	}

	public synchronized static void setLogger(Logger logger){
		Log2.logger = logger;
	}

    /**
     * Send a {@link android.util.Log#VERBOSE} log message.
     * @param tag The tag
     * @param msg The message you would like logged.
     */
	public static void verbose(String tag, String msg){
		// Read once so a concurrent setLogger cannot change the logger between the null check and
		// the call.
		final Logger localLogger = getLogger();
		if(null != localLogger){
			localLogger.verbose(tag, msg);
		}
	}

    /**
     * Send a {@link android.util.Log#VERBOSE} log message and log the exception.
     * @param tag The tag
     * @param msg The message you would like logged.
     * @param tr An exception to log
     */
	public static void verbose(String tag, String msg, Throwable tr){
		final Logger localLogger = getLogger();
		if(null != localLogger){
			localLogger.verbose(tag, msg, tr);
		}
	}

    /**
     * Checks to see whether or not a log for the specified tag is loggable at the specified level.
     * @param tag The tag
     * @param level The level
     * @return True if a log message with the specified tag and level will be output.
     */
	public static boolean isLoggable(String tag, int level){
		final Logger localLogger = getLogger();
		if(null != localLogger){
			return localLogger.isLoggable(tag, level);
		}
		// No logger set means nothing will be written, so callers skip building messages.
		return false;
	}

    /**
     * Send a {@link android.util.Log#DEBUG} log message.
     * @param tag The tag
     * @param msg The message you would like logged.
     */
	public static void debug(String tag, String msg){
		final Logger localLogger = getLogger();
		if(null != localLogger){
			localLogger.debug(tag, msg);
		}
	}

    /**
     * Send a {@link android.util.Log#DEBUG} log message and log the exception.
     * @param tag The tag
     * @param msg The message you would like logged.
     * @param tr An exception to log
     */
	public static void debug(String tag, String msg, Throwable tr){
		final Logger localLogger = getLogger();
		if(null != localLogger){
			localLogger.debug(tag, msg, tr);
		}
	}

    /**
     * Send an {@link android.util.Log#INFO} log message.
     * @param tag The tag
     * @param msg The message you would like logged.
     */
	public static void info(String tag, String msg){
		final Logger localLogger = getLogger();
		if(null != localLogger){
			localLogger.info(tag, msg);
		}
	}

    /**
     * Send an {@link android.util.Log#INFO} log message and log the exception.
     * @param tag The tag
     * @param msg The message you would like logged.
     * @param tr An exception to log
     */
	public static void info(String tag, String msg, Throwable tr){
		final Logger localLogger = getLogger();
		if(null != localLogger){
			localLogger.info(tag, msg, tr);
		}
	}

    /**
     * Send a {@link android.util.Log#WARN} log message.
     * @param tag The tag
     * @param msg The message you would like logged.
     */
	public static void warn(String tag, String msg){
		final Logger localLogger = getLogger();
		if(null != localLogger){
			localLogger.warn(tag, msg);
		}
	}

    /**
     * Send a {@link android.util.Log#WARN} log message and log the exception.
     * @param tag The tag
     * @param msg The message you would like logged.
     * @param tr An exception to log
     */
	public static void warn(String tag, String msg, Throwable tr){
		final Logger localLogger = getLogger();
		if(null != localLogger){
			localLogger.warn(tag, msg, tr);
		}
	}

    /**
     * Send an {@link android.util.Log#ERROR} log message.
     * @param tag The tag
     * @param msg The message you would like logged.
     */
	public static void error(String tag, String msg){
		final Logger localLogger = getLogger();
		if(null != localLogger){
			localLogger.error(tag, msg);
		}
	}

    /**
     * Send a {@link android.util.Log#ERROR} log message and log the exception.
     * @param tag The tag
     * @param msg The message you would like logged.
     * @param tr An exception to log
     */
	public static void error(String tag, String msg, Throwable tr){
		final Logger localLogger = getLogger();
		if(null != localLogger){
			localLogger.error(tag, msg, tr);
		}
	}

}
