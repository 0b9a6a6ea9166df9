package com.ixsarix.backup;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.content.Context;

import com.alvavo.csp.CSPUtility;
import com.ixsarix.activities.BackupProgressListener;
import com.ixsarix.dataStorage.AppConfigStore;
import com.ixsarix.dataStorage.WSFeatureConfig;

import java.util.EnumMap;

/**
 * Runs the backups of contacts, text messages and call logs, one BaseBackup per kind, and tells
 * the screens (LiveData, true while a backup runs) and the cloud enrollment when their state changes.
 */
public class BackupManager {

    private static BackupManager instance;
    private static Context appContext;
    private final EnumMap<DataTypes, BaseBackup> backups = new EnumMap<DataTypes, BaseBackup>(DataTypes.class);
    private final MutableLiveData<Boolean> liveData = new MutableLiveData<Boolean>();

    private BackupManager() {
    }

    /** A listener given here follows the progress of the backups from now on. */
    public static synchronized BackupManager getInstance(Context context, BackupProgressListener listener) {
        if (instance == null) {
            appContext = context.getApplicationContext();
            instance = new BackupManager();
        }
        if (listener != null) {
            for (DataTypes type : new DataTypes[] { DataTypes.CONTACTS, DataTypes.SMS, DataTypes.CALL_LOGS }) {
                instance.getBackup(type).setListener(listener);
            }
        }
        return instance;
    }

    public synchronized BaseBackup getBackup(DataTypes type) {
        BaseBackup backup = backups.get(type);
        if (backup == null) {
            backups.put(type, backup = new DataBackup(appContext, null, type));
        }
        return backup;
    }

    /** Backs up the new and changed records of the kind: finds them, then sends them (on the caller's thread). */
    public void backup(DataTypes type, boolean isAppShown) {
        BaseBackup backup = getBackup(type);
        backup.loadNewItems();
        if (!backup.isCancelled()) {
            backup.runBackup(isAppShown);
        }
    }

    public synchronized void resetProgress() {
        for (BaseBackup backup : backups.values()) {
            backup.reset();
        }
    }

    public LiveData<Boolean> getLiveData() {
        return liveData;
    }

    /** The backup state changed: the screens and the cloud enrollment data hear it. */
    public void setEnrollmentData() {
        liveData.postValue(BaseBackup.isBackupRunning());
        CSPUtility.invokeSetEnrollmentData(appContext);
    }

    /** Set while the server has asked for the data: the backups then send over any network. */
    public static boolean isDc() {
        return appContext != null && AppConfigStore.getInstance(appContext).isDc();
    }

    public static void setDc(boolean dc) {
        if (appContext != null) {
            AppConfigStore.getInstance(appContext).setDc(dc);
        }
    }

    /** Auto backup needs the backup feature and one kind of data whose backup is allowed. */
    public static boolean isAutoBackupAvailable(Context context) {
        return WSFeatureConfig.EMainMenu_BackupData.isEnabled(context)
                && (WSFeatureConfig.EBackup_Contacts.isEnabled(context) || WSFeatureConfig.EBackup_Sms.isEnabled(context)
                        || WSFeatureConfig.EBackup_CallLogs.isEnabled(context));
    }
}
