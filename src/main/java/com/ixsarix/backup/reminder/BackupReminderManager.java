package com.ixsarix.backup.reminder;

import android.content.Context;

import com.zenrivio.config.PreferenceUtils;
import com.ixsarix.dataStorage.AppConfigStore;

/**
 * Tells its listener once per start of the component (reset) that a backup is due: the backup
 * reminder is on, the user is registered and nothing was backed up for REMINDER_DAYS days.
 */
public final class BackupReminderManager {
    static final long REMINDER_DAYS = 30;
    private static BackupReminderManager instance;
    private final Context context;
    private boolean reminded;

    private BackupReminderManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized BackupReminderManager getInstance(Context context) {
        if (instance == null) {
            instance = new BackupReminderManager(context);
        }
        return instance;
    }

    public synchronized void reset() {
        reminded = false;
    }

    public synchronized void setListener(BackupReminderListener listener) {
        if (!reminded && listener != null && isBackupDue()) {
            reminded = true;
            listener.onBackupDue();
        }
    }

    private boolean isBackupDue() {
        AppConfigStore store = AppConfigStore.getInstance(context);
        long last = Math.max(store.getLastContactsBackupTime(), Math.max(store.getLastSmsBackupTime(), store.getLastCallLogsBackupTime()));
        return store.isAutoBackupReminderEnabled() && PreferenceUtils.getBoolean(context, "user_registered")
                && System.currentTimeMillis() - last > REMINDER_DAYS * 24 * 3600 * 1000L;
    }
}
