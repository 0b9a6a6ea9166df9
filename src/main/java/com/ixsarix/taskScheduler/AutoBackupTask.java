package com.ixsarix.taskScheduler;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.PowerManager;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.android.diagnostics.TraceableWakeLock;
import com.zenrivio.commandService.OperationRelay;
import com.zenrivio.resources.ResourceIds;
import com.zenrivio.network.WifiConnectivityGuard;
import com.zenrivio.notificationtray.NotificationTray;
import com.zenrivio.wsstorage.StateManager;
import com.ixsarix.backup.BackupManager;
import com.ixsarix.backup.DataTypes;
import com.ixsarix.activation.ActivationManager;
import com.ixsarix.core.QuaveVexSystemIntentReceiver;
import com.ixsarix.core.services.SchedulerJobService;
import com.ixsarix.core.services.SchedulerService;
import com.ixsarix.dataStorage.AppConfigStore;
import com.ixsarix.dataStorage.WSFeatureConfig;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.TimeUtils;
import com.ixsarix.utils.QuaveVexIntents;
import com.ixsarix.utils.QuaveVexJob;

/**
 * Backs up contacts, SMS and call logs at the configured auto-backup time. The partial wake lock
 * is static, so every instance and the static entry points share one lock.
 */
public class AutoBackupTask extends ScheduledTask {
	private Context appContext;
	private BackupManager backupManager;
	OperationRelay commandService;
	/**
	 * Read and replaced only inside the synchronized static methods. execute and startIfDue
	 * acquire it; releaseWakeLock frees it.
	 */
	static TraceableWakeLock wakeLock;
	/**
	 * Registered at most once per process, on the first scheduleBackup call, and never
	 * unregistered here.
	 */
	private static QuaveVexSystemIntentReceiver batteryReceiver = null;

	public AutoBackupTask(Context context, OperationRelay commandService) {
		super(context);
		appContext = context.getApplicationContext();
		backupManager = BackupManager.getInstance(context, null);
		this.commandService = commandService;
	}

	public static void scheduleIfEnabled(Context context) {
		AppConfigStore store = AppConfigStore.getInstance(context);
		if (store.isAutoBackupEnabled())
			scheduleBackup(context);
	}

	/**
	 * The caller's choices are narrowed by feature config, so a type is backed up only when both
	 * the setting and the feature are on. SMS and call logs also need a phone-capable device.
	 */
	private void runBackup(Context context, boolean backupContacts, boolean backupSms, boolean backupCallLogs, boolean showNotifications) {
		// skip the data types whose backup feature is disabled
		if (!WSFeatureConfig.EBackup_CallLogs.isEnabled(this.context))
			backupCallLogs = false;
		if (!WSFeatureConfig.EBackup_Sms.isEnabled(this.context))
			backupSms = false;
		if (!WSFeatureConfig.EBackup_Contacts.isEnabled(this.context))
			backupContacts = false;
		
		NotificationTray tray = null;
		
		int priority = 0;
		// Skipped when every type is off, so an empty run shows neither a start nor an end ticker.
		if (showNotifications && (backupContacts || backupCallLogs || backupSms)) {
			// show progress notification
			String progress = this.context.getString(ResourceIds.StringRes.ws_auto_backup_notification_start);
			priority = this.context.getResources().getInteger(ResourceIds.IntegerRes.ws_ntf_autobackup_progress_prior);
			tray = NotificationTray.getInstance(this.context);
			tray.addTicker(priority,progress);
		
		}
		
		 if (backupContacts)
		        backupManager.backup(DataTypes.CONTACTS, false);

		    if (CommonPhoneUtils.isPhoneCapable(this.context) && backupSms)
		        backupManager.backup(DataTypes.SMS, false);

		    if (CommonPhoneUtils.isPhoneCapable(this.context) && backupCallLogs)
		        backupManager.backup(DataTypes.CALL_LOGS, false);

		    // tray is non-null only if the start ticker was shown, so the end ticker reuses the
		    // same priority.
		    if(tray!= null) {
		    	
		    	String ended = this.context.getString(ResourceIds.StringRes.ws_auto_backup_notification_ended);
		    	tray.addTicker(priority,ended);
		    }
		
	}

	/**
	 * Uses the intent schedule only while getPhoneState reports below 4. On O and later a job is
	 * also scheduled from the same configured backup time.
	 */
	public static void scheduleBackup(Context context) {
		AppConfigStore store = AppConfigStore.getInstance(context);

		if(batteryReceiver == null) {
			batteryReceiver = new QuaveVexSystemIntentReceiver();
			context.getApplicationContext().registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		}
		
		// The next run time is computed from the stored backup time and the current moment.
		if (CommonPhoneUtils.getPhoneState(context) < 4)
			scheduleNamedIntentTask(context, QuaveVexIntents.AUTO_BACKUP_TASK, SchedulerService.class,
					1, TimeUtils.getNextRunTime(store.getAutoBackupTime(), System.currentTimeMillis()), true);			

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			
			// The delay is the time until the next run. For example, next run at 02:00 and now
			// 01:30 gives 1,800,000 ms. The second currentTimeMillis call can shift it by a few
			// milliseconds.
			long delay = (TimeUtils.getNextRunTime(store.getAutoBackupTime(), System.currentTimeMillis())
					- System.currentTimeMillis());

			scheduleTaskWithOptions(context, QuaveVexJob.AUTO_BACKUP_TASK.getId(), SchedulerJobService.class,
					delay, true, true, true);
		}


	}

	public static synchronized void releaseWakeLock() {
		// Release the wakelock that was held for AutoBackupTask
		Log2.debug("AutoBackupTask", "Releasing backup wake lock");

		if (wakeLock != null && wakeLock.isHeld()) {
			Log2.debug("AutoBackupTask", "Released backup wake lock");
			wakeLock.release();
		}
	}

	/**
	 * Starts a backup only when the feature is enabled, the device is activated and the next run
	 * after the last backup has passed. The last time is stored before the service starts, so a
	 * repeat call before execute finishes does not start a second run.
	 */
	public static synchronized void startIfDue(Context context) {
		AppConfigStore store = AppConfigStore.getInstance(context);

		if (store.isAutoBackupEnabled() && ActivationManager.isActivated(context)) {
			long lastBackupTime = store.getAutoBackupLastTime();

			long currTime = System.currentTimeMillis();
			long nextLock = TimeUtils.getNextRunTime(store.getAutoBackupTime(), lastBackupTime);
			if (currTime > nextLock) {
				// The wake lock taken here is released at the end of execute.
				acquireWakeLock(context);
				// ok, it is time to start backup
				Log2.debug("AutoBackupTask", "Starting auto backup");

				store.setAutoBackupLastTime(System.currentTimeMillis());
				context.startService(QuaveVexIntents.AUTO_BACKUP_TASK.toIntent(context)
						.setClass(context, SchedulerService.class));
			}

		}
	}

	/**
	 * Does nothing while a lock is held. Otherwise it creates and acquires a new lock, replacing
	 * any released one.
	 */
	public static synchronized void acquireWakeLock(Context context) {
		if (wakeLock != null && wakeLock.isHeld()) {
			Log2.debug("AutoBackupTask", "backup wake lock already held");

		} else {
			Log2.debug("AutoBackupTask", "Acquired backup wake lock");

			wakeLock = new TraceableWakeLock(context, PowerManager.PARTIAL_WAKE_LOCK,
					"WS", "AutoBackupTask");
			wakeLock.acquire2();
		}

	}

	@Override
	public void execute() {
		// Without a command service nothing runs, and no wake lock is taken.
		if (commandService != null) {
			commandService.operationStart("AutoBackupTask", "Autobackup starting ....");
			acquireWakeLock(appContext);
		WifiConnectivityGuard conn = null;
		AppConfigStore appConfigStore = AppConfigStore.getInstance(appContext);
		if(StateManager.getInstance(appContext).isEnableOnWifiOnly()) {
			conn = new WifiConnectivityGuard(appContext);
			// With Wi-Fi-only set, this waits up to 200,000 ms (200 s). The backup then runs only
			// if Wi-Fi is connected.
			conn.waitFor2(200000L);
		}
			if ((conn == null || conn.isConnected()) &&
					appConfigStore.isAutoBackupEnabled()) {

				AppConfigStore store = AppConfigStore.getInstance(appContext);

				boolean backupContacts = store.isAutoBackupContactsEnabled();
				boolean backupSms = store.isAutoBackupSmsEnabled();
				boolean backupCallLogs = store.isAutoBackupCallLogsEnabled();
				boolean showNotifications = store.isAutoBackupNotificationEnabled();
				runBackup(appContext, backupContacts, backupSms, backupCallLogs, showNotifications);
				// Stamped after the backup, so startIfDue counts the next due time from this run.
				store.setAutoBackupLastTime(System.currentTimeMillis());
				reschedule();
			}
			if(conn!=null) {
				conn.release();
			}
			// Released whether or not the backup ran, including when Wi-Fi never connected.
			releaseWakeLock();
			
			commandService.operationEnded("AutoBackupTask", "Autobackup starting ....");

		}
	}

	public void reschedule() {
		scheduleIfEnabled(appContext);
	}
}
