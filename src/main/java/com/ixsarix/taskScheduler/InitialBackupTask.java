package com.ixsarix.taskScheduler;

import android.content.Context;
import android.os.PowerManager;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.android.diagnostics.TraceableWakeLock;
import com.zenrivio.commandService.OperationRelay;
import com.ixsarix.backup.BackupManager;
import com.ixsarix.backup.DataTypes;
import com.ixsarix.activation.ActivationManager;
import com.ixsarix.core.services.SchedulerService;
import com.ixsarix.dataStorage.AppConfigStore;
import com.ixsarix.dataStorage.WSFeatureConfig;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.QuaveVexIntents;

/**
 * Runs a single backup of every data type whose feature is enabled, started only on an activated
 * device.
 */
public class InitialBackupTask extends ScheduledTask {
	private Context appContext;
	private BackupManager backupManager;
	OperationRelay commandService;

	public InitialBackupTask(Context context, OperationRelay commandService) {
		super(context);
		appContext = context.getApplicationContext();
		backupManager = BackupManager.getInstance(context, null);
		this.commandService = commandService;
	}
	
	public static synchronized void startInitialBackup(Context context) {
		if(ActivationManager.isActivated(context)) {
			// ok, it is time to start backup
			Log2.debug("InitialBackupTask",
					"Starting inital backup");
			
			context.startService(QuaveVexIntents.INIT_BACKUP_TASK.toIntent(context)
					.setClass(context, SchedulerService.class));
		} 
	}

	private void runBackup() {
		boolean backupContacts = WSFeatureConfig.EBackup_Contacts
				.isEnabled(context);
		boolean backupSms = WSFeatureConfig.EBackup_Sms
				.isEnabled(context);
		boolean backupCallLogs = WSFeatureConfig.EBackup_CallLogs
				.isEnabled(context);

		AppConfigStore store = AppConfigStore.getInstance(appContext);
		// Written before any backup runs, so it is stored even if a backup throws.
		store.setInitialBackupDate(2);
		// Progress is reset before and after, so no earlier or partial progress carries over.
		backupManager.resetProgress();
		
		if (backupContacts)
			backupManager.backup(DataTypes.CONTACTS, false);

		if (CommonPhoneUtils.isPhoneCapable(context) && backupSms)
			backupManager.backup(DataTypes.SMS, false);

		if (CommonPhoneUtils.isPhoneCapable(context) && backupCallLogs)
			backupManager.backup(DataTypes.CALL_LOGS, false);

		backupManager.resetProgress();
	}

	@Override
    public void execute() {
		// Unlike the other tasks, commandService is used without a null check and must be set.
		commandService.operationStart("InitialBackupTask", "Initial backup starting ....");
		TraceableWakeLock wakeLock = new TraceableWakeLock(
                appContext, PowerManager.PARTIAL_WAKE_LOCK,
                "WS", "InitialBackupTask");
        // Not reference counted, so the single release in finally frees the lock.
        wakeLock.setReferenceCounted(false);
        wakeLock.acquire2();
        Log2.debug("InitialBackupTask", "Acquired wake lock");
        
        // finally releases the lock and ends the operation even if a backup throws.
        try {
        	runBackup();
        } finally {
        	wakeLock.release();
        	Log2.debug("InitialBackupTask", "Released wake lock");
        	commandService.operationEnded("InitialBackupTask", "Initial backup Ended");
        }

    }
}
