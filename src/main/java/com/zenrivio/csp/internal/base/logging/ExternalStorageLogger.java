/*
 * Extends the file logger to write to a directory named after the package under external storage,
 * using base name "csp". It echoes each entry to logcat and filters both outputs through one
 * static switch shared by all instances. Assert-level entries always pass the filter.
 */
package com.zenrivio.csp.internal.base.logging;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;

public class ExternalStorageLogger extends AsyncFileLogger {

	private static volatile boolean enabled = false;

	public static final String logDir(final Context context) {
		final File dir = Environment.getExternalStorageDirectory();
		return dir + File.separator + context.getPackageName();
	}

	public static void setEnabled(final Context appContext, final boolean value) {
		enabled = value;
	}

	public ExternalStorageLogger(final Context context) {
		// A rotation count of 1 is raised to 2 by the superclass, giving csp.log and csp1.log.
		super(logDir(context), "csp", 1);
		// Constructing resets the shared switch to off, so callers must enable it afterwards.
		setEnabled(context, false);

	}

	@Override
	protected void log(int level, String tag, String msg,
			Throwable exc) {
		if (isLoggable(tag, level)) {
			Log.println(level, tag, exc == null ? msg : msg + '\n'
					+ Log.getStackTraceString(exc));
			super.log(level, tag, msg, exc);
		}
	}

	@Override
	public boolean isLoggable(String tag, int level) {
		return enabled || Log.ASSERT <= level;
	}
}
