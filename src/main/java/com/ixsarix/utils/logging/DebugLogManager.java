package com.ixsarix.utils.logging;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.android.diagnostics.TsFileLogger;
import com.zenrivio.utils.FileUtils;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.StateManager;
import com.ixsarix.utils.FilePostService;
import com.ixsarix.utils.FileUploadListener;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Singleton that loads the debug-logging config, zips the log directory plus an optional branding
 * config file into the app files directory, and uploads the archive. It deletes the zip and the
 * logs when zipping or uploading fails.
 */
public class DebugLogManager implements FileUploadListener {

	private final static String TAG = "DebugMonitoringManager";

	private Context appContext;
	private static volatile DebugLogManager instance;

	/**
	 * Get DebugLogManager instance.
	 * 
	 * @param context
	 *            , {@link Context}
	 * @return {@link DebugLogManager}
	 */
	public static DebugLogManager getInstance(final Context context) {
		// Double-checked locking. This only works because instance is volatile, so no thread can
		// see a half-built object.
		if (instance == null) {
			synchronized (DebugLogManager.class) {
				if (instance == null) {
					instance = new DebugLogManager(context);
				}
			}
		}
		return instance;
	}

	/**
	 * Constructor.
	 * 
	 * @param context
	 *            , {@link Context}
	 */
	private DebugLogManager(final Context context) {
		// Keeps the application context, never the caller's, because the singleton lives for the
		// whole process.
		appContext = context.getApplicationContext();
	}

	/**
	 * Zip and add the log file into zip output stream.
	 * 
	 * @param zos
	 *            , {@link ZipOutputStream}
	 * @param f
	 *            , {@link File}
	 */
	private void addFileToZip(final ZipOutputStream zos, File f) {
		BufferedInputStream inputStream = null;
		try {
			final int bufferSize = 2048;
			inputStream = new BufferedInputStream(new FileInputStream(f),
					bufferSize);

			// The entry name is the bare file name. A second file with the same name makes
			// putNextEntry throw; the catch below logs it and that file is left out.
			final ZipEntry zipEntry = new ZipEntry((f).getName());

			zos.putNextEntry(zipEntry);

			int numberOfBytesRead = 0;

			final byte[] buffer = new byte[bufferSize];

			// Copies in chunks of up to 2048 bytes until read returns -1 at end of file.
			while ((numberOfBytesRead = inputStream.read(buffer, 0, bufferSize)) != -1) {

				zos.write(buffer, 0, numberOfBytesRead);
			}
		} catch (Exception e) {
			// Per-file errors are only logged, so the archive is still finished and sent with the
			// files that did succeed.
			if (Log2.isLoggable(TAG, Log.WARN)) {
				Log2.warn(TAG, "zipFile(" + f.getAbsolutePath() + ")", e);
			}
		} finally {
			try {
				if (inputStream != null) {
					inputStream.close();
				}
			} catch (Exception e) {

			}
		}
	}

	/**
	 * Disable logging in SharedPreferences.
	 */
	private void disableLogging() {
		Log2.debug(TAG, "DL, logging feature is disabled...");
		StateManager.getInstance(appContext).setDebugLoggingEnabled(false);
	}

	/**
	 * Create zip file name.
	 * 
	 * @return string, zip file name
	 */
	private String createZipFileName() {
		// The name comes from the current time in milliseconds. It is stored because sendLogFiles
		// and deleteLogFiles find the archive by that stored name, not by scanning.
		final String name = System.currentTimeMillis() + ".zip";

		StateManager.getInstance(appContext).setZipFileName(name);

		return name;
	}

	/**
	 * Get Logging Configuration data constructed from Json and set it into share
	 * preferences.
	 */
	public void loadConfig() {
		final String json = ConfigManager.getInstance(appContext)
				.getLoggingConfigJson();

		final Gson gson = new Gson();
		try {
			final LoggingConfigHolder mLoggingConfigHolder = gson.fromJson(json,
					LoggingConfigHolder.class);
			// Gson returns null for a null or empty JSON string. That case, a missing inner config
			// and a parse error all turn logging off.
			if (mLoggingConfigHolder != null) {
				final LoggingConfig mLoggingConfig = mLoggingConfigHolder
						.getLoggingConfig();
				if (mLoggingConfig != null) {
					if (Log2.isLoggable(TAG, Log.DEBUG)) {
						// Debug log
						Log2.debug(TAG, "DL, logging feature enabled = "
								+ mLoggingConfig.isLoggingEnabled()
								+ ", no. of clicks = "
								+ mLoggingConfig.getNumberOfClicks()
								+ ", clicks time span = "
								+ mLoggingConfig.getClicksTimeSpan()
								+ ", logging duration = "
								+ mLoggingConfig.getLoggingDuration());
					}
					// Setting values to SharedPreferences
					final StateManager stateManager = StateManager.getInstance(appContext);
					// All four settings are written together, and only when a config object is
					// present.
					stateManager.setDebugLoggingEnabled(mLoggingConfig
							.isLoggingEnabled());
					stateManager.setNumberOfClicks(mLoggingConfig
							.getNumberOfClicks());
					stateManager.setClicksTimeSpan(mLoggingConfig
							.getClicksTimeSpan());
					stateManager.setLoggingDuration(mLoggingConfig
							.getLoggingDuration());
				} else {// If there is no configuration, then disable logging
					disableLogging();
				}
			} else {// If configuration holder is null, then disable logging
				disableLogging();
			}
		} catch (Exception e) {
			Log2.error(TAG,
					"DL, could not parse json for debug logging config", e);
			disableLogging();
		}
	}

	@Override
	public void onFailure(int arg, final String error) {
		// On upload failure, removes both the local zip and the raw log directory.
		deleteLogFiles();
	}

	/**
	 * Starts logging to log files.
	 */
	public void startLogging() {
		// Start logging to files
		TsFileLogger.install(appContext);
		Log2.debug(TAG, "DL, start logging to files...");
	}

	/**
	 * Stop logging.
	 */
	public void stopLogging() {
		Log2.debug(TAG, "DL, stop logging...");
		// Zipping starts only when flush reports success.
		if (TsFileLogger.flush()) {
			TsFileLogger.startThread();
			// Now Zip the log files
			zipLogFiles();
		}
	}

	/**
	 * Zip the log files.
	 * <ol>
	 * <li>Zipping log files and config info file</li>
	 * <li>Calling Posting service</li>
	 * </ol>
	 */
	public void zipLogFiles() {
		Log2.debug(TAG, "DL, zipping the log files...");
		buildZipArchive();
	}

	/**
	 * Sending zipped log file to server.
	 */
	public void sendLogFiles() {

		// get the zipped file
		final String fileName = StateManager.getInstance(appContext).getZipFileName();
		// Must be the same files directory that buildZipArchive writes to, or the file will not be
		// found.
		final File zippedFile = new File(appContext.getFilesDir(), fileName);

		if (Log2.isLoggable(TAG, Log.DEBUG)) {
			Log2.debug(TAG, "DL, send log files to server, fileName = "
					+ fileName + ", size = " + zippedFile.length());
		}

		final FilePostService postService = new FilePostService(appContext);
		// Set the listener
		postService.setListener(this);
		// Add file request
		postService.addFileRequest(zippedFile, fileName, 2);
	}

	/**
	 * Delete log files.
	 * <ol>
	 * <li>Delete zipped file from disk</li>
	 * <li>Delete working directory absolutely(Log files)</li>
	 * </ol>
	 */
	public void deleteLogFiles() {
		/* Deleting the zipped file */
		final String fileName = StateManager.getInstance(appContext).getZipFileName();
		final File file = new File(appContext.getFilesDir().getAbsolutePath(),
				fileName);
		// A failed delete is only logged; the log directory below is removed either way.
		boolean deleted = file.delete();
		if (!deleted) {
			if (Log2.isLoggable(TAG, Log.DEBUG)) {
				Log2.debug(TAG, "DL, Failed to delete file: " + file);
			}

		} else {
			if (Log2.isLoggable(TAG, Log.DEBUG)) {
				Log2.debug(TAG, "DL, delete log file " + file);
			}
		}

		/* Deleting working directory absolutely */
		final File dir = new File(TsFileLogger.getLogDirectory(appContext));

		// recursively delete
		FileUtils.deleteRecursively(dir);

		// delete the directory itself
		dir.delete();
	}

	/**
	 * Writes a new timestamped zip into the files directory and then uploads it. Any exception on
	 * the way deletes the logs instead of sending them.
	 */
	public void buildZipArchive() {
		try {
			final String zipFileName = createZipFileName();
			if (Log2.isLoggable(TAG, Log.DEBUG)) {
				Log2.debug(TAG, "DL, creating zip file: " + zipFileName);
			}

			final String filePath = appContext.getFilesDir()
					.getAbsolutePath();
			final FileOutputStream dest = new FileOutputStream(new File(
					filePath, zipFileName));
			final ZipOutputStream zipOutput = new ZipOutputStream(
					new BufferedOutputStream(dest));

			// Optional file in the branding subfolder of the files directory; it is skipped when
			// absent.
			final File cFile = new File(filePath + File.separator
					+ "branding", "config_info.txt");

			// Add config info file to zip
			if (cFile.exists()) {
				if (Log2.isLoggable(TAG, Log.DEBUG)) {
					Log2.debug(TAG, "DL, found file: " + cFile.getAbsolutePath());
				}

				// Add file to zip
				addFileToZip(zipOutput, cFile);
			}

			final File logDir = new File(
					TsFileLogger.getLogDirectory(appContext));

			// Add log files to zip
			final File[] logFiles = logDir.listFiles();
			// listFiles returns null when the directory is missing or unreadable. The archive then
			// holds at most the config file.
			if (logFiles != null) {
				for (File file : logFiles) {
					if (Log2.isLoggable(TAG, Log.DEBUG)) {
						Log2.debug(TAG, "DL, found file: " + file.getAbsolutePath());
					}
					// Add file to zip
					addFileToZip(zipOutput, file);
				}
			}

			// Closing writes the zip's central directory. It must come before sendLogFiles, or an
			// incomplete archive would be uploaded.
			zipOutput.close();

			sendLogFiles();
		} catch (Exception e) {
			Log2.debug(TAG, "DL, got error in zipping the log file, remove log files", e);
			deleteLogFiles();
		}
	}
}
