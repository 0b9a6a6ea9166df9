package com.ixsarix.restore;

import android.content.Context;

import com.zenrivio.android.collect.TaskExecutor;
import com.ixsarix.activities.BackupProgressListener;
import com.ixsarix.backup.DataTypes;

import java.lang.ref.WeakReference;
import java.util.EnumMap;

/** Runs the restores of text messages and contacts, one BaseRestore a kind, in the background. */
public class RestoreManager {
    private static RestoreManager instance;
    private final Context appContext;
    private final EnumMap<DataTypes, BaseRestore> restores = new EnumMap<DataTypes, BaseRestore>(DataTypes.class);
    private WeakReference<BackupProgressListener> listener = new WeakReference<BackupProgressListener>(null);

    private RestoreManager(Context context) {
        appContext = context.getApplicationContext();
    }

    /** A listener given here follows the progress of the restores from now on. */
    public static synchronized RestoreManager getInstance(Context context, BackupProgressListener listener) {
        if (instance == null) {
            instance = new RestoreManager(context);
        }
        if (listener != null) {
            instance.listener = new WeakReference<BackupProgressListener>(listener);
            for (BaseRestore restore : instance.restores.values()) {
                restore.listener = instance.listener;
            }
        }
        return instance;
    }

    public synchronized void initialize() {
        for (DataTypes type : new DataTypes[] { DataTypes.SMS, DataTypes.CONTACTS }) {
            if (!restores.containsKey(type)) {
                BaseRestore restore = new BaseRestore(appContext, type);
                restore.listener = listener;
                restores.put(type, restore);
            }
        }
    }

    public synchronized BaseRestore getRestore(DataTypes type) {
        return restores.get(type);
    }

    /** A null account name and type restore contacts to the phone itself. */
    public void startRestore(DataTypes type, final String accountName, final String accountType) {
        final BaseRestore restore = getRestore(type);
        if (restore == null || restore.isRunning()) {
            return;
        }
        restore.state = BaseRestore.RestoreState.RESTORING;
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                restore.run(accountName, accountType);
            }
        });
    }

    public void cancelRestore(DataTypes type) {
        BaseRestore restore = getRestore(type);
        if (restore != null) {
            restore.cancel();
        }
    }

    public boolean isRestoring(DataTypes type) {
        BaseRestore restore = getRestore(type);
        return restore != null && restore.isRunning();
    }

    public String getStatusText(DataTypes type) {
        BaseRestore restore = getRestore(type);
        return restore == null ? "" : restore.getStatusText();
    }

    /** Tells the screen the restore's state again. */
    public void refreshStatus(DataTypes type) {
        BaseRestore restore = getRestore(type);
        if (restore != null) {
            restore.notifyStateChanged();
        }
    }
}
