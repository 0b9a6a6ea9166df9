package com.ixsarix.core.services;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.zenrivio.android.collect.TaskExecutor;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.android.diagnostics.TraceableRunnable;
import com.zenrivio.command.CommandManager;
import com.zenrivio.commandService.CommandServiceBase;
import com.zenrivio.commandService.OperationRelay;
import com.zenrivio.commands.Commands;
import com.zenrivio.registration.storage.RegPolicyManager;
import com.zenrivio.utils.JobSchedulerHelper;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.dataStorage.AppConfigStore;
import com.ixsarix.commands.BuySubscriptionCommand;
import com.ixsarix.taskScheduler.BackupBeforeWipeTask;
import com.ixsarix.taskScheduler.InitialBackupTask;
import com.ixsarix.taskScheduler.ScheduledTask;
import com.ixsarix.taskScheduler.SecurityQuestionUserTipSchedulerTask;
import com.ixsarix.taskScheduler.SendBSCommandTask;
import com.ixsarix.taskScheduler.SilentActivationTask;
import com.ixsarix.taskScheduler.TrafficUpdateTask;
import com.ixsarix.taskScheduler.UserUpdateCommandTask;
import com.ixsarix.taskScheduler.ClientUpdateTask;
import com.ixsarix.taskScheduler.AutoBackupTask;
import com.ixsarix.utils.QuaveVexIntents;
import com.ixsarix.utils.QuaveVexJob;

public class SchedulerService extends CommandServiceBase {

	/**
	 * Starts the background work that fits the current activation state. Every failure is caught
	 * and logged, so a caller never sees an exception from here.
	 */
	public static void scheduleTasks(Context context) {
		try {
			ConfigManager configManager = ConfigManager.getInstance(context);
			// Registered but not activated in an update-only configuration: only the client update is scheduled
			if ((configManager.isUpdateOnlyBuild() || configManager.isUpdateOnlyConfig())
					&& RegPolicyManager.getInstance(context).isRegistered()
					&& !AppConfigStore.getInstance(context).isLegacyActivated()) {
				scheduleClientUpdate(context);
				return;
			}
			// Read again rather than reused from the check above, because that check can be
			// skipped by short-circuit when the build is not update-only.
			boolean isActivated = AppConfigStore.getInstance(context).isLegacyActivated();
			if (isActivated) {
				try {
					// On Android O and later, startService from the background throws
					// IllegalStateException. The catch below then hands the same work to
					// SchedulerJobService under the matching job id. Below O nothing is retried.
					context.startService(QuaveVexIntents.SUBSCRIPTION_CHECKING_TASK.getIntent(context));
				} catch (IllegalStateException e) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
						JobSchedulerHelper.schedule(context, SchedulerJobService.class,
								QuaveVexJob.SUBSCRIPTION_CHECKING_TASK.getId(),
								1L);
					}
				}
				QuaveVexIntents.SEND_BS_COMMAND.getIntent(context);

				// Client update is only requested once legacy activation is set. The update-only
				// branch above is the one exception.
				scheduleClientUpdate(context);
			}
			// Runs whether or not the device is activated, as long as a survey submit is still
			// pending.
			if (AppConfigStore.getInstance(context).isSurveySubmitPending()) {
				try {
					context.startService(QuaveVexIntents.SURVEY_SUBMIT_SERVER_CALL_SCHEDULER.getIntent(context));
				} catch (IllegalStateException e) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
						JobSchedulerHelper.schedule(context, SchedulerJobService.class,
								QuaveVexJob.SURVEY_SUBMIT_SERVER_CALL_SCHEDULER.getId(),
								1L);
					}
				}
			}
		} catch (Exception e) {
			Log2.error("SchedularService", "Exception ", e);
		}
	}

	/**
	 * Does nothing unless CLU_ENABLED is on. It uses the same startService-then-job fallback as
	 * scheduleTasks.
	 */
	private static void scheduleClientUpdate(Context context) {
		if (ConfigManager.getInstance(context).getBooleanConfig(ConfigManager.Configuration.CLU_ENABLED)) {
			try {
				context.startService(QuaveVexIntents.CLIENT_UPDATE_TASK.getIntent(context));
			} catch (IllegalStateException e) {
				if (Build.VERSION.SDK_INT >=  Build.VERSION_CODES.O) {
					JobSchedulerHelper.schedule(context, SchedulerJobService.class,
							QuaveVexJob.CLIENT_UPDATE_TASK.getId(),
							1L);
				}
			}
		}
	}

	/**
	 * The task runs on TaskExecutor, so handleRequest returns before the task finishes.
	 */
	protected void runTask(Intent intent, final ScheduledTask task) {
		TaskExecutor.execute(new TraceableRunnable("WS", "schedule_service") {
			@Override
			public void run() {
				task.execute();
			}
		});
	}

	@Override
	protected void handleRequest(Intent intent) {
		// Intents with no action, or with an action not in QuaveVexIntents, are dropped without
		// side effects.
		if (intent == null || intent.getAction() == null)
			return;
		QuaveVexIntents scheduledIntent = QuaveVexIntents.fromAction(intent.getAction());
		if (scheduledIntent == null) {
			return;
		}
		ScheduledTask task = null;
		Context appContext = getApplicationContext();
		if (appContext == null) {
			return;
		}
		if (Log2.isLoggable("SchedularService", Log.DEBUG)){
			Log2.debug("SchedularService", new StringBuilder("Intent = ").append(QuaveVexIntents.fromAction(scheduledIntent.toString())).toString());
		}
		switch (scheduledIntent) {
			case USER_UPDATE_TASK:
				task = new UserUpdateCommandTask(appContext,
						new OperationRelay(this));
				runTask(intent, task);
				break;
			case CLIENT_UPDATE_TASK:
				task = new ClientUpdateTask(appContext, new OperationRelay(this));
				runTask(intent, task);
				break;
			case AUTO_BACKUP_TASK:
				boolean backupStatus = AppConfigStore.getInstance(appContext)
						.isAutoBackupEnabled();
				if (backupStatus) {
					task = new AutoBackupTask(appContext, new OperationRelay(
							this));
					runTask(intent, task);
				} else {
					// With auto backup turned off no task runs, but the AutoBackupTask wake lock
					// is still released so it is not left held.
					AutoBackupTask.releaseWakeLock();
				}
				break;
			case INIT_BACKUP_TASK:
				task = new InitialBackupTask(appContext, new OperationRelay(
						this));
				runTask(intent, task);
				break;
			case BACKUP_BEFORE_WIPE_TASK:
				task = new BackupBeforeWipeTask(appContext, new OperationRelay(
						this));
				runTask(intent, task);
				break;
			case SILENT_ACTIVATION_TASK:
				if (!ConfigManager.getInstance(appContext).isSilentActivationDisabled()) {
					task = new SilentActivationTask(getApplicationContext());
					runTask(intent, task);
				}
				break;
			case SEND_BS_COMMAND:
				final BuySubscriptionCommand bsCommand = (BuySubscriptionCommand) CommandManager
						.getInstance(appContext)
						.createCommand(Commands.BS.toString());
				// Missing extras fall back to null strings and to 0, 1 and 5 for time, type and
				// mode.
				bsCommand.setPurchaseDetails(intent
						.getStringExtra("AFFID"), 
						intent.getStringExtra("PURCHASE_TOKEN"), 
						intent.getIntExtra("PURCHASE_TIME", 0),
						intent.getIntExtra("PURCHASE_TYPE", 1),
						intent.getIntExtra("PURCHASE_MODE", 5));
				if (Log2.isLoggable("SchedularService", Log.DEBUG)) {
					Log2.debug("SchedularService", new StringBuilder("BS command in SchedulerService ")
							.append(bsCommand.toString()).toString());
				}
				// The command is fully built and given purchase details before the task receives
				// it.
				task = new SendBSCommandTask(appContext,
						new OperationRelay(this), bsCommand);
				runTask(intent, task);
				break;
			case SURVEY_SUBMIT_SERVER_CALL_SCHEDULER:
				task = new TrafficUpdateTask(getApplicationContext());
				runTask(intent, task);
				break;
			case SECURITY_QUESTION_USER_TIP_SCHEDULER:
				task = new SecurityQuestionUserTipSchedulerTask(appContext,
						new OperationRelay(this), intent);
				runTask(intent, task);
				break;
			default:
				break;
		}

	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

}
