/*
 * Installs a file logger into Log2 that passes each message to the logger it replaced and also
 * buffers it for files in the app's files directory under tslog: ts.log plus up to four ts<n>.log
 * archives. install() wraps whatever Log2 held and does nothing when a TsFileLogger is already
 * installed. uninstall() restores the wrapped logger before closing this one. The static methods
 * synchronize on the class, so installation changes and checks do not interleave.
 */
package com.zenrivio.android.diagnostics;

import android.content.Context;

import java.io.File;

public class TsFileLogger extends FileLogger2{

	private final Logger delegate;

	private TsFileLogger(Context context, Logger delegate){
		super(getLogDirectory(context), "ts", 5);
		this.delegate = delegate;
	}

	public synchronized static void uninstall(){
		final Logger currentLogger = Log2.getLogger();
		if(null != currentLogger && currentLogger instanceof TsFileLogger) {
			final TsFileLogger tsLogger = (TsFileLogger) currentLogger;
			// Restoring the delegate before close() means messages logged in between reach the old
			// logger rather than a closed one.
			Log2.setLogger(tsLogger.delegate);
			tsLogger.close();
		}
	}

	public synchronized static void install(Context context){
		final Logger currentLogger = Log2.getLogger();
		// An existing TsFileLogger is left in place, so install() can be called repeatedly.
		if(null == currentLogger || !(currentLogger instanceof TsFileLogger)){
			Log2.setLogger(new TsFileLogger(context, currentLogger));
		}
	}

	public static String getLogDirectory(Context context){
		return context.getFilesDir().getAbsolutePath() + File.separator + "tslog";
	}

	public synchronized static boolean isInstalled() {
		final Logger currentLogger = Log2.getLogger();
		return null != currentLogger && currentLogger instanceof TsFileLogger;
	}

	@Override
	public void verbose(String tag, String msg) {
		// The delegate is called first, then the file buffer; every level below keeps the same
		// order.
		if(null != delegate){
			delegate.verbose(tag, msg);
		}
		super.verbose(tag, msg);
	}

	@Override
	public void verbose(String tag, String msg, Throwable tr) {
		if(null != delegate){
			delegate.verbose(tag, msg, tr);
		}
		super.verbose(tag, msg, tr);
	}

	@Override
	public void setEnabled(boolean isEnabled) {
		// The file side ignores the flag, so only the delegate is affected.
		super.setEnabled(isEnabled);
		if(null != delegate){
			delegate.setEnabled(isEnabled);
		}
	}

	@Override
	public void debug(String tag, String msg) {
		if(null != delegate){
			delegate.debug(tag, msg);
		}
		super.debug(tag, msg);
	}

	@Override
	public void debug(String tag, String msg, Throwable tr) {
		if(null != delegate){
			delegate.debug(tag, msg, tr);
		}
		super.debug(tag, msg, tr);
	}

	@Override
	public void info(String tag, String msg) {
		if(null != delegate){
			delegate.info(tag, msg);
		}
		super.info(tag, msg);
	}

	@Override
	public void info(String tag, String msg, Throwable tr) {
		if(null != delegate){
			delegate.info(tag, msg, tr);
		}
		super.info(tag, msg, tr);
	}

	@Override
	public void warn(String tag, String msg) {
		if(null != delegate){
			delegate.warn(tag, msg);
		}
		super.warn(tag, msg);
	}

	@Override
	public void warn(String tag, String msg, Throwable tr) {
		if(null != delegate){
			delegate.warn(tag, msg, tr);
		}
		super.warn(tag, msg, tr);
	}

	@Override
	public void error(String tag, String msg) {
		if(null != delegate){
			delegate.error(tag, msg);
		}
		super.error(tag, msg);
	}

	@Override
	public void error(String tag, String msg, Throwable tr) {
		if(null != delegate){
			delegate.error(tag, msg, tr);
		}
		super.error(tag, msg, tr);
	}

	/**
	 * Writes the installed logger's pending text to its file now. False when no TsFileLogger is
	 * installed.
	 */
	public synchronized static boolean flush(){
		// The write runs on the caller's thread, not on the writer thread.
		final Logger currentLogger = Log2.getLogger();
		if(currentLogger instanceof TsFileLogger){
			((TsFileLogger) currentLogger).flushPending();
			return true;
		}
		return false;
	}

	/** Makes sure the installed logger's writer thread runs. */
	public synchronized static void startThread(){
		// Has no effect when no TsFileLogger is installed.
		final Logger currentLogger = Log2.getLogger();
		if(currentLogger instanceof TsFileLogger){
			((TsFileLogger) currentLogger).ensureThread();
		}
	}
}
