/*
 * Provides a file logger whose callers only format and buffer entries. A lazily started daemon
 * thread appends them to a UTF-8 file. log() appends to a shared StringBuffer under a lock and
 * wakes the writer. run() waits for data, spaces flushes at least five seconds apart, and calls
 * flushBuffer. flushBuffer rotates the file once it reaches 1 MB before writing. close() ends the
 * loop after one final flush.
 */
package com.zenrivio.csp.internal.base.logging;

import android.os.SystemClock;
import android.text.format.DateFormat;
import android.util.Log;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

public class AsyncFileLogger implements Logger, Closeable, Runnable {

	private static final String TAG = AsyncFileLogger.class.getSimpleName();
	private static final String[] LEVEL_NAMES = { "V", "D", "I", "W", "E", "A" };

	private static String levelName(final int level) {
		// Log.VERBOSE is 2, so level 2 maps to "V" and 7 (ASSERT) to "A"; an out-of-range level
		// such as 9 prints as "9".
		final int offset = level - Log.VERBOSE;
		return 0 <= offset && offset < LEVEL_NAMES.length ? LEVEL_NAMES[offset]
				: String.valueOf(level);
	}

	private final String logDir;
	private final String fileBaseName;
	private final int rotationCount;

	private final Object lock = new Object();

	private StringBuffer buffer;
	private volatile boolean closed = false;

	public AsyncFileLogger(final String logDir, final String fileBaseName,
			int rotationCount) {
		this.logDir = logDir;
		this.fileBaseName = fileBaseName;
		// Fewer than two files is not allowed: a count of 1 becomes 2, which keeps base.log plus
		// base1.log.
		if (rotationCount <= 2)
			rotationCount = 2;
		this.rotationCount = rotationCount;
	}

	/**
	 * Must run under lock; a null buffer marks that the writer thread has not started yet, so only
	 * the first entry starts it.
	 */
	private void startThread() {
		if (buffer == null) {
			buffer = new StringBuffer(IO_BUFFER_SIZE);
			final Thread thread = new Thread(this, TAG);
			thread.setDaemon(true);
			thread.setPriority(Thread.NORM_PRIORITY - 1);
			thread.start();
		}
	}

	private static String formatEntry(final int level, final String tag,
			final String msg, final Throwable exc) {
		final StringBuilder sb = new StringBuilder();
		sb.append(DateFormat.format("MM/dd/yyyy kk:mm:ss",
				System.currentTimeMillis()));
		sb.append('\t');
		sb.append(levelName(level));
		sb.append('\t');
		sb.append(tag);
		sb.append('\t');
		sb.append("Thread: ");
		// formatEntry runs in log() on the caller's thread, so this records the caller's id, not
		// the writer thread's.
		sb.append(Thread.currentThread().getId());
		sb.append('\t');
		sb.append(msg);
		if (exc != null) {
			sb.append('\n');
			sb.append(Log.getStackTraceString(exc));
		}
		sb.append('\n');
		return sb.toString();
	}

	private void flushBuffer() {
		Writer out = null;
		try {
			out = openWriter();
			final String msg;
			// Contents are taken and cleared under the lock but written outside it, so loggers are
			// not blocked on disk I/O.
			synchronized (lock) {
				msg = buffer.toString();
				buffer.setLength(0);
			}
			out.write(msg);
			out.flush();
		} catch (final Exception e) {
			// drop pending entries when they pile up and cannot be written
			synchronized (lock) {
				// If the file cannot be opened, entries stay buffered for the next attempt until
				// they exceed 10 KB and are discarded.
				if (buffer.length() > BUFFER_SIZE_THRESHOLD) {
					buffer.setLength(0);
				}
			}
		} finally {
			if (out != null)
				try {
					out.close();
				} catch (final Exception ignore) {
				}
		}
	}

	/**
	 * Despite the name, this is the file size in bytes (1 MB) that triggers rotation, not a buffer
	 * limit.
	 */
	private static final long MAX_BUFFER_SIZE = 1024 * 1024;
	private static final int BUFFER_SIZE_THRESHOLD = 10 * 1024;
	private static final int FLUSH_DELAY = 5 * 1000;
	private static final int IO_BUFFER_SIZE = 5 * 1024;

	private final Writer openWriter() throws FileNotFoundException,
			UnsupportedEncodingException {
		final File dir = new File(logDir);
		if (!dir.exists())
			dir.mkdirs();
		final File file = new File(logDir, fileBaseName + ".log");
		// rotate: base.log -> base1.log -> base2.log ..., dropping the oldest
		if (file.exists() && file.length() >= MAX_BUFFER_SIZE) {
			// With rotationCount 4 this deletes base3.log, moves base2 to base3 and base1 to
			// base2, then base.log becomes base1.log.
			new File(logDir, fileBaseName + (rotationCount - 1) + ".log")
					.delete();
			for (int i = rotationCount - 1; i > 1; --i) {
				final File old = new File(logDir, fileBaseName + (i - 1)
						+ ".log");
				if (old.exists()) {
					final File toRename = new File(logDir, fileBaseName + i
							+ ".log");
					old.renameTo(toRename);
				}
			}
			file.renameTo(new File(logDir, fileBaseName + "1.log"));
		}
		return new OutputStreamWriter(new FileOutputStream(logDir
				+ File.separator + fileBaseName + ".log", true), "UTF-8");
	}

	protected void log(final int level, final String tag, final String msg,
			final Throwable exc) {
		// The unlocked check skips formatting after close; the second check under the lock covers
		// a close that lands in between.
		if (closed)
			return;
		final String entry = formatEntry(level, tag, msg, exc);
		synchronized (lock) {
			if (closed)
				return;
			startThread();
			buffer.append(entry);
			lock.notifyAll();
		}
	}

	@Override
	public void debug(final String tag, final String msg) {
		log(Log.DEBUG, tag, msg, null);
	}

	@Override
	public void warning(final String tag, final String msg,
			final Throwable exc) {
		log(Log.WARN, tag, msg, exc);
	}

	@Override
	public boolean isLoggable(String tag, int level) {
		return true;
	}

	@Override
	public void info(final String tag, final String msg) {
		log(Log.INFO, tag, msg, null);
	}

	@Override
	public void error(final String tag, final String msg) {
		log(Log.ERROR, tag, msg, null);
	}

	@Override
	public void close() {
		synchronized (lock) {
			closed = true;
			lock.notifyAll();
		}
	}

	@Override
	public void run() {
		long lastLog = 0;
		for (;;) {
			synchronized (lock) {
				// Loops on wait so that spurious wakeups and ignored interrupts do not lead to
				// flushing an empty buffer.
				while (!closed && buffer.length() == 0) {
					try {
						lock.wait();
					} catch (final InterruptedException ignore) {
					}
				}
				// Entries still buffered when close() is called are written once after the loop.
				if (closed)
					break;
			}
			// If the last flush was 2 s ago, this sleeps 3 s, letting entries accumulate into one
			// write.
			final long remainingDelay = lastLog + FLUSH_DELAY
					- SystemClock.elapsedRealtime();
			if (remainingDelay > 0) {
				try {
					Thread.sleep(remainingDelay);
				} catch (final InterruptedException ignore) {
				}
			}
			flushBuffer();
			lastLog = SystemClock.elapsedRealtime();
		}
		// Writes whatever was buffered when close arrived, then drops the buffer.
		flushBuffer();
		buffer = null;
	}
}
