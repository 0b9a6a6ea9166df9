package com.ixsarix.taskScheduler;

import android.content.Context;

import com.ixsarix.backup.BackupManager;
import com.ixsarix.backup.DataTypes;
import com.ixsarix.commands.WipeCommand;
import com.ixsarix.dataStorage.AppConfigStore;
import com.ixsarix.dataStorage.WSFeatureConfig;
import com.ixsarix.utils.CommonPhoneUtils;
import com.zenrivio.commandService.OperationRelay;
import com.zenrivio.commands.Commands;
import com.zenrivio.command.CommandManager;

/**
 * A wipe asked for with "backup before wipe" (wbf=1): the kinds of data chosen for it are backed
 * up first, then the device is wiped (with its storage when a factory reset was asked for).
 */
public class BackupBeforeWipeTask extends ScheduledTask {
	private final OperationRelay commandService;

	public BackupBeforeWipeTask(Context context, OperationRelay commandService) {
		super(context);
		this.commandService = commandService;
	}

	@Override
	public void execute() {
		commandService.operationStart("BackupBeforeWipeTask", "Backup before wipe starting");
		try {
			AppConfigStore store = AppConfigStore.getInstance(context);
			BackupManager backupManager = BackupManager.getInstance(context, null);
			backupManager.resetProgress();
			if (store.isBackUpContactsBeforeWipeEnabled() && WSFeatureConfig.EBackup_Contacts.isEnabled(context)) {
				backupManager.backup(DataTypes.CONTACTS, false);
			}
			if (CommonPhoneUtils.isPhoneCapable(context)) {
				if (store.isBackUpSmsBeforeWipeEnabled() && WSFeatureConfig.EBackup_Sms.isEnabled(context)) {
					backupManager.backup(DataTypes.SMS, false);
				}
				if (store.isBackUpCallLogsBeforeWipeEnabled() && WSFeatureConfig.EBackup_CallLogs.isEnabled(context)) {
					backupManager.backup(DataTypes.CALL_LOGS, false);
				}
			}
			WipeCommand wipe = (WipeCommand) CommandManager.getInstance(context).createCommand(Commands.WIPE.toString());
			wipe.setKeyValue("frt", store.isFactoryReset() ? "1" : "0");
			wipe.execute();
		} finally {
			commandService.operationEnded("BackupBeforeWipeTask", "Backup before wipe ended");
		}
	}
}
