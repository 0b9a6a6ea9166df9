/*
 * Logging front end that echoes each accepted message to the Android log, with the exception's
 * stack trace appended, and then passes it to FileLogger2's log. Both steps run only when
 * isLoggable accepts the tag and level.
 */
package com.zenrivio.android.diagnostics;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * A {@link FileLogger2} that also prints the log messages
 * with the system's {@link Log} class.
 */
public class FileLogger extends FileLogger2 {
    private volatile boolean enabled = false;
    private volatile int minLevel = Log.VERBOSE;
    private final Set<String> tags = new CopyOnWriteArraySet<String>();

    public FileLogger(Context context) {
        super(getLogDirectory(context), "dbl", 10);
    }

    /**
     * Falls back to a folder named after the package in the external storage root when the API is
     * below 19 or the app-specific directory is null.
     */
    private static String getLogDirectory(Context context) {
        File externalRoot = null;
        if (Build.VERSION.SDK_INT >= 19)
            externalRoot = context.getExternalFilesDir("log");
        if (externalRoot == null) {
            externalRoot = new File(Environment.getExternalStorageDirectory(), context.getPackageName());
        }
        return externalRoot.getAbsolutePath();
    }

    @Override
    protected void log(int logLevel, String tag, String msg, Throwable exc) {
        if (isLoggable(tag, logLevel)) {
            Log.println(logLevel, tag, (exc == null) ? msg : (msg + "\n" + Log.getStackTraceString(exc)));
            super.log(logLevel, tag, msg, exc);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * ASSERT always passes. Other levels pass only when the logger is enabled, the level is at or
     * above minLevel, and tags is empty or holds the tag. E.g. with minLevel VERBOSE and no tags,
     * DEBUG passes once enabled.
     */
    @Override
    public boolean isLoggable(String tag, int logLevel) {
        return Log.ASSERT <= logLevel || (enabled && logLevel >= minLevel && (tags.isEmpty() || tags.contains(tag)));
    }
}
