/*
 * Decides whether file logging is on from a flag file, log.cfg, in the app's files directory.
 * initialize writes the file only if it is absent, seeding it from SyncDefaults.syncMode. It then
 * reads the file back and installs an ExternalStorageLogger when logging is enabled. When the file
 * and syncMode disagree, the file wins: syncMode is reset to match it and DatabaseSetup.ready is
 * cleared.
 */
package com.zenrivio.csp.internal.base.logging;

import android.content.Context;

import com.zenrivio.csp.internal.base.device.DatabaseSetup;
import com.zenrivio.csp.internal.base.device.FileUtils;
import com.zenrivio.csp.internal.constants.SyncDefaults;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

/**
 * Reads and writes the flag file that decides whether logging is enabled.
 */

public class LogSetup {
    private static final String LOG_FILE_NAME = "log.cfg";
    private static final String LOG_FLAG = "C2CL0GG1NG";
    static final String LOG_TAG = LogSetup.class.getSimpleName();

    public static void initialize(Context ctx) {
        if (ctx != null) {
            // overwrite is false, so an existing file is kept and syncMode only seeds the first
            // run.
            writeLogFlag(ctx, SyncDefaults.syncMode != 0, false);

            boolean enabled = readLogFlag(ctx);

            // Installs a logger only once; later calls reuse it and only flip the shared switch.
            if (enabled && (LogManager.getLogger() == null)) {
                LogManager
                        .setLogger(new ExternalStorageLogger(
                                ctx));
            }

            // Must follow construction, because the ExternalStorageLogger constructor resets the
            // switch to off.
            ExternalStorageLogger.setEnabled(ctx,
                    enabled);

            boolean loggerOn = (SyncDefaults.syncMode != 0);

            // Example: syncMode 0 with the flag present gives syncMode 7; the flag absent with
            // syncMode 5 gives 0.
            if (loggerOn != enabled) {
                DatabaseSetup.ready = false;
                SyncDefaults.syncMode = enabled ? 7 : 0;
            }
        }

    }

    public static void writeLogFlag(Context ctx, boolean enableHM,
                                    boolean overwrite) {

        if (ctx != null) {
            String path = ctx.getFilesDir().toString();
            File logFileDir = new File(path);

            if (!logFileDir.exists()) {
                logFileDir.mkdirs();
            }

            File logFile = new File(logFileDir, LOG_FILE_NAME);
            // When the file exists and overwrite is false, nothing is written.
            if (!FileUtils.fileExists(ctx, logFile) || overwrite) {
                try {
                    Writer out = new OutputStreamWriter(
                            new FileOutputStream(logFileDir + File.separator
                                    + LOG_FILE_NAME, false), "UTF-8");
                    // Any content other than the exact flag reads back as disabled, so "false"
                    // acts as the off marker.
                    if (enableHM) {
                        out.write(LOG_FLAG);
                    } else {
                        out.write(String.valueOf(enableHM));
                    }
                    out.flush();
                    out.close();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static boolean readLogFlag(Context ctx) {

        boolean hmVisible = false;
        if (ctx != null) {
            String path = ctx.getFilesDir().toString();
            File logFileDir = new File(path);

            if (logFileDir.exists()) {

                File logFile = new File(logFileDir, LOG_FILE_NAME);

                if (FileUtils.fileExists(ctx, logFile)) {

                    StringBuilder builder = new StringBuilder();

                    try {
                        BufferedReader reader;
                        reader = new BufferedReader(new FileReader(logFile));
                        String str;
                        // Lines are trimmed and joined, so the flag still matches when split by
                        // line breaks or padded with spaces.
                        while ((str = reader.readLine()) != null) {
                            builder.append(str.trim());
                        }
                        reader.close();
                        String data = builder.toString().trim();
                        if (data != null && data.contentEquals(LOG_FLAG)) {
                            return true;
                        }
                        // a readable flag file without the flag disables logging
                        return hmVisible;
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Reached when the directory or file is missing or reading threw; the current syncMode
            // then decides, and a null context yields false.
            hmVisible = (SyncDefaults.syncMode != 0);
        }
        return hmVisible;
    }
}
