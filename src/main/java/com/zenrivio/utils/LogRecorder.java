package com.zenrivio.utils;

import android.content.Context;

import com.zenrivio.resources.R;

import java.util.Locale;

/** The virus scan log: scan, update, detection and removal lines, read back in any locale. */
public final class LogRecorder {
    private static LogStore store;

    private LogRecorder() {
    }

    private static synchronized LogStore getStore(Context context) {
        if (store == null) {
            store = new LogStore(context, "vsm_log");
        }
        return store;
    }

    public static void writeLog(Context context, int resId, Object... args) {
        getStore(context).add(resId, args);
    }

    public static void logScanInfectedPkg(Context context, String packageName, String threat) {
        writeLog(context, R.string.log_recorder_infected_pkg, packageName, threat);
    }

    public static void logScanInfectedFile(Context context, String path, String threat) {
        writeLog(context, R.string.log_recorder_infected_file, path, threat);
    }

    public static void logScanInfectedMsg(Context context, String subject, String address, String threat) {
        writeLog(context, R.string.log_recorder_infected_msg, subject, address, threat);
    }

    public static void logScanInfectedAttach(Context context, String location, String subject, String address,
                                             String threat) {
        writeLog(context, R.string.log_recorder_infected_attach, location, subject, address, threat);
    }

    public static void logPackageDeleted(Context context, String packageName) {
        writeLog(context, R.string.log_recorder_pkg_deleted, packageName);
    }

    public static void logFileDeleted(Context context, String path) {
        writeLog(context, R.string.log_recorder_file_deleted, path);
    }

    public static void logMessageDeleted(Context context, String subject, String address) {
        writeLog(context, R.string.log_recorder_msg_deleted, subject, address);
    }

    public static void recordQuarantineSuccess(Context context, String threat) {
        writeLog(context, R.string.log_recorder_quarantine_success, threat);
    }

    public static void recordQuarantineFailure(Context context, String threat) {
        writeLog(context, R.string.log_recorder_quarantine_failure, threat);
    }

    public static void clear(Context context) {
        getStore(context).clear();
    }

    public static LogStore.LogCursor readLocalizedLogs(Context context, Locale locale) {
        return getStore(context).read(context, locale);
    }
}
