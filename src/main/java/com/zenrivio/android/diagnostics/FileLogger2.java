/*
 * Buffers formatted log lines in memory and has one background daemon thread append them to a
 * rotating UTF-8 file in the given directory. log() formats a line outside the lock, appends it to
 * the shared StringBuffer under lock and wakes the thread, which it starts on first use. run()
 * waits until enough text or enough time has built up, then flush() takes the text out and
 * openWriter() rotates the file once it reaches 1 MiB. close() ends the loop, and the thread does
 * one final flush before it exits.
 */
package com.zenrivio.android.diagnostics;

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

public class FileLogger2 implements Logger, Closeable, Runnable
{
	/**
	 * Indexed by Android priority minus two: VERBOSE (2) maps to "V" and ASSERT (7) maps to "A";
	 * outside 2..7, levelName returns the number itself.
	 */
	private final static String[] LEVEL_NAMES = {
		"V",
		"D",
		"I",
		"W",
		"E",
		"A"
	};

	/**
	 * Milliseconds a non-empty buffer may wait before run() flushes it.
	 */
	private static final int BUFF_FLUSH_INTERVAL = 5000;
	private static final int BUFF_SIZE = 10240;
	/**
	 * Serves both as the buffered character count that forces an early flush and as the file size
	 * in bytes (1,048,576) that triggers rotation.
	 */
	private static final int BUFF_FLUSH_THRESHOLD = 1024 * 1024;

	private final Object lock = new Object();
	private final String directory;
	private final String fileBaseName;
	private final int maxFiles;

	/**
	 * Volatile so log() can skip the lock once closed; it is checked again under the lock before
	 * appending.
	 */
	private volatile boolean closed = false;

	/**
	 * Created by startThread() on the first log and guarded by lock; run() sets it to null when it
	 * exits.
	 */
	private StringBuffer buffer;

	public FileLogger2(String directory, String fileName, int nMaxFiles){
		this.directory = directory;
		this.fileBaseName = fileName;
		// Keeps at least two files: the live one plus one archive.
		this.maxFiles = nMaxFiles > 2 ? nMaxFiles : 2;
	}

	private static String levelName(int n){
		if(n - 2 >= 0 && n - 2 < LEVEL_NAMES.length){
			return LEVEL_NAMES[n - 2];
		}else{
			return String.valueOf(n);
		}
	}

	/**
	 * Callers hold lock; the null check means a logger starts only one writer thread.
	 */
	private void startThread() {
		if(null == buffer){
			buffer = new StringBuffer(BUFF_SIZE);
			final Thread logThread = new Thread(this, "FileLogger");
			logThread.setDaemon(true);
			logThread.setPriority(Thread.NORM_PRIORITY - 1);
			logThread.start();
		}
	}

	/**
	 * Fields are tab-separated: date and time (kk gives hours 1 to 24), level letter, tag,
	 * "Thread: " with the calling thread id, then the message; a throwable adds its stack trace on
	 * the following lines.
	 */
	private static String formatLine(int level, final String tag, final String msg, final Throwable tr){
		final StringBuilder builder = new StringBuilder();
		builder.append(DateFormat.format("MM/dd/yyyy kk:mm:ss", System.currentTimeMillis()));
        builder.append('\t');
        builder.append(levelName(level));
        builder.append('\t');
        builder.append(tag);
        builder.append('\t');
        builder.append("Thread: ");
        builder.append(Thread.currentThread().getId());
        builder.append('\t');
        builder.append(msg);
        if (tr != null) {
        	builder.append('\n');
            builder.append(Log.getStackTraceString(tr));
        }
        builder.append('\n');
        return builder.toString();
	}

	/**
	 * Opens the writer first, so if the directory or file cannot be opened the text stays buffered
	 * for the next try; the text is copied and cleared under lock but written outside it, so log()
	 * callers never wait on disk I/O.
	 */
	private void flush(){
		Writer writer = null;
		try {
			writer = this.openWriter();
			final String buffStr;
			synchronized(lock){
				buffStr = buffer.toString();
				clearBuffer();
			}
			writer.write(buffStr);
			writer.flush();
		}catch(Throwable t){
			// Drop pending text that could not be written once it grows too large
			synchronized(lock){
				// Unwritten text is kept only while it is at most BUFF_SIZE (10240) characters.
				if(buffer.length() > BUFF_SIZE){
					clearBuffer();
				}
			}
		}finally{
			if(null != writer){
				try{
					writer.close();
				}catch(Exception ignore){
				}
			}
		}
	}

	private void clearBuffer(){
		buffer.setLength(0);
		// Shrinks the backing array once a burst has grown it past 81,920 characters, so that
		// memory is not held afterwards.
		if(buffer.capacity() > (8 * BUFF_SIZE)){
			buffer.trimToSize();
		}
	}

	private Writer openWriter() throws FileNotFoundException, UnsupportedEncodingException {
		File f = new File(directory);
		if(!f.exists()){
			f.mkdirs();
		}

		f = new File(directory, fileBaseName + ".log");
		// Rotation with maxFiles 5: base4.log is deleted, base3 is renamed to base4, base2 to
		// base3, base1 to base2, and the live file becomes base1.log, leaving at most five files.
		if(f.exists() && f.length() >= BUFF_FLUSH_THRESHOLD){
			File archivedFile = new File(directory, fileBaseName + (maxFiles - 1) + ".log");
			archivedFile.delete();
			for(int i = maxFiles - 2; 0 < i; i--){
				archivedFile = new File(directory, fileBaseName + i + ".log");
				if(archivedFile.exists()){
					archivedFile.renameTo(new File(directory, fileBaseName + (i + 1) + ".log"));
				}
			}
			f.renameTo(new File(directory, fileBaseName + "1.log"));
		}
		final String path = directory + File.separator + fileBaseName + ".log";
		// Opened in append mode, so text from earlier flushes is kept.
		final FileOutputStream stream = new FileOutputStream(path, true);
		return new OutputStreamWriter(stream, "UTF-8");
	}

	protected void log(int level, final String tag, final String msg, final Throwable tr){
		if(!closed){
			final String lineToLog = formatLine(level, tag, msg, tr);
			synchronized(lock){
				// Checked again under the lock so no line is appended and no thread is started
				// after close() has set the flag.
				if(!closed){
					startThread();
					try{
						buffer.append(lineToLog);
						lock.notifyAll();
					}catch(Throwable t){
					}
				}
			}
		}
	}

	@Override
	public void verbose(String tag, String msg) {
		this.log(android.util.Log.VERBOSE, tag, msg, null);
	}

	@Override
	public void verbose(String tag, String msg, Throwable tr) {
		this.log(android.util.Log.VERBOSE, tag, msg, tr);
	}

	@Override
	public void setEnabled(boolean isEnabled) {
	}

	@Override
	public boolean isLoggable(String tag, int level) {
		return true;
	}

	@Override
	public void debug(String tag, String msg) {
		this.log(android.util.Log.DEBUG, tag, msg, null);
	}

	@Override
	public void debug(String tag, String msg, Throwable tr) {
		this.log(android.util.Log.DEBUG, tag, msg, tr);
	}

	@Override
	public void info(String tag, String msg) {
		this.log(android.util.Log.INFO, tag, msg, null);
	}

	@Override
	public void info(String tag, String msg, Throwable tr) {
		this.log(android.util.Log.INFO, tag, msg, tr);
	}

	@Override
	public void close() {
		synchronized(lock){
			closed = true;
			lock.notifyAll();
		}
	}

	@Override
	public void warn(String tag, String msg) {
		this.log(android.util.Log.WARN, tag, msg, null);
	}

	@Override
	public void warn(String tag, String msg, Throwable tr) {
		this.log(android.util.Log.WARN, tag, msg, tr);
	}

	@Override
	public void error(String tag, String msg) {
		this.log(android.util.Log.ERROR, tag, msg, null);
	}

	@Override
	public void error(String tag, String msg, Throwable tr) {
		this.log(android.util.Log.ERROR, tag, msg, tr);
	}

	@Override
	public void run(){
		// Each pass waits for a flush condition, then flushes and records the time; lastFlushTime
		// starts at 0, so the first text is flushed at once unless the device booted less than
		// five seconds ago.
		for(long lastFlushTime = 0L; true; flush(), lastFlushTime = SystemClock.elapsedRealtime()){
			synchronized(lock){
				int buffLen = buffer.length();
				long waitTime = lastFlushTime + BUFF_FLUSH_INTERVAL - SystemClock.elapsedRealtime();
				// Keeps waiting while open, below the 1 MiB threshold, and either empty or still
				// inside the five-second window; for example, text logged 1200 ms after a flush
				// waits another 3800 ms.
				while(!closed && BUFF_FLUSH_THRESHOLD > buffLen && (0 == buffLen || 0L < waitTime)){
					try {
						// An empty buffer waits with no practical timeout until log() or close()
						// notifies it; an interrupt is ignored and the conditions are checked
						// again.
						lock.wait((0 == buffLen ? Long.MAX_VALUE : waitTime));
					} catch (InterruptedException e) {
					}
					buffLen = buffer.length();
					waitTime = lastFlushTime + BUFF_FLUSH_INTERVAL - SystemClock.elapsedRealtime();
				}
				if(closed){
					break;
				}
			}
		}
		// Writes whatever was logged before close, then drops the buffer.
		flush();
		buffer = null;
	}

	/** Writes the pending text now, if any was logged. */
	void flushPending(){
		if(null != buffer){
			flush();
		}
	}

	/** Starts the writer thread unless closed. */
	void ensureThread(){
		synchronized(lock){
			if(!closed){
				startThread();
			}
		}
	}
}
