/*
 * Receives system broadcasts for shutdown, boot, SMS, SIM state, airplane mode, time and timezone,
 * battery and power, media, Wi-Fi and package changes, and passes each one on to services, jobs or
 * helpers. handleBroadcast maps the action through QuaveVexIntents.fromAction. Shutdown, SMS and
 * boot are handled in a first switch. Other recognised actions run in a background task that
 * schedules subscription checks and then switches on the action again. On Android O and later work
 * is queued through JobSchedulerHelper, and on earlier versions services are started directly. The
 * dataStorage field is assigned inside that background task and is later read by the Wi-Fi case
 * and by handlePackageChange.
 */
package com.ixsarix.core;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.zenrivio.activation.fragments.OneClickDownloadState;
import com.zenrivio.android.collect.TaskExecutor;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.android.diagnostics.TraceableRunnable;
import com.zenrivio.app.BaseReceiver;
import com.zenrivio.notificationtray.NotificationTray;
import com.zenrivio.safezone.SafeZoneUtils;
import com.zenrivio.resources.ResourceIds;
import com.zenrivio.config.PreferenceUtils;
import com.zenrivio.license.ComponentRegistrar;
import com.zenrivio.license.FeatureChecker2;
import com.zenrivio.utils.AlarmUtils;
import com.zenrivio.utils.JobSchedulerHelper;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.StateManager;
import com.ixsarix.activation.ActivationManager;
import com.ixsarix.commands.CommandWrapper;
import com.ixsarix.commands.WSCommandParser;
import com.ixsarix.core.services.BootJobService;
import com.ixsarix.core.services.BootService;
import com.ixsarix.core.services.SMSAndConnectionJobService;
import com.ixsarix.core.services.SMSAndConnectionService;
import com.ixsarix.core.services.SchedulerService;
import com.ixsarix.dataStorage.AppConfigStore;
import com.ixsarix.notification.EventBasedNotification;
import com.ixsarix.notification.NotificationStateUpdater;
import com.ixsarix.notification.RegisterReminderNotifier;
import com.ixsarix.notification.upsellNotificationHelper.UpsellNotificationManager;
import com.ixsarix.taskScheduler.AutoBackupTask;
import com.ixsarix.utils.AppStateUtils;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.EulaTracker;
import com.ixsarix.utils.QuaveVexIntents;
import com.ixsarix.utils.QuaveVexJob;
import com.ixsarix.utils.StringFormatter;
import com.ixsarix.utils.SettingsBroadcaster;

public class QuaveVexSystemIntentReceiver extends BaseReceiver {
	private static final String TAG = "QuaveVexSystemIntentReceiver";
	/**
	 * Null until the background task in handleBroadcast has run on this instance.
	 * handlePackageChange reads it in its uninstall-listener branch.
	 */
	AppConfigStore dataStorage;
	/**
	 * Created on first use by getSubscriptionState and reused afterwards by the upsell checks on
	 * the same receiver instance.
	 */
	FeatureChecker2 subscriptionState;
	/**
	 * Static, so it outlives single receiver instances for the life of the process. It is set on
	 * the shutdown actions and never cleared in this class, so after a shutdown broadcast every
	 * later SIM state change in the process is ignored.
	 */
	private static boolean deviceShuttingDown = false;

	/**
	 * Runs only when auto backup is enabled and the SIM slot count is below 4. It schedules the
	 * backup and also starts it at once if it is already due. handleBroadcast calls it for each
	 * non-boot, non-SMS event while the app is activated.
	 */
	public static void scheduleTasksIfActivated(Context context) {
		AppConfigStore config = AppConfigStore.getInstance(context);
		// Counts of 4 or more skip this path. In that case the backup is started by the power and
		// charging tail of handleBroadcast instead.
		if (config.isAutoBackupEnabled() && CommonPhoneUtils
				.getSimSlotCount(context) < 4) {
			AutoBackupTask.scheduleIfEnabled(context);
			AutoBackupTask.startIfDue(context);
		}
	}

	/**
	 * Inspects the SMS only when the slot count is above 3, then forwards the received intent to
	 * the SMS and connection service or job. If the intent has no "pdus" extra in that branch, the
	 * method returns early and the SMS is not forwarded.
	 */
	private void handleSmsReceived(Context context, Intent smsIntent) {
		Log2.debug(TAG, "invokeServerToHandleSMSReceived called");

		if (CommonPhoneUtils
				.getSimSlotCount(context) > 3) {

			Object[] objects = (Object[]) smsIntent
					.getSerializableExtra("pdus");
			if (objects == null) {
				return;
			}
			// Only the first PDU is parsed, so for a multipart message only the first part's body
			// reaches the parser.
			byte[] pdu = (byte[]) (objects[0]);
			String body = SmsMessage.createFromPdu(pdu, smsIntent.getStringExtra("format")).getMessageBody();
			// abortBroadcast is legal only for ordered broadcasts, hence the isOrderedBroadcast
			// check. When the parser asks for a cancel, lower-priority receivers do not get the
			// SMS. In every other case the pending event notification is cleared.
			if (body != null && WSCommandParser.shouldCancelBroadcast(context, body)
					&& isOrderedBroadcast()) {
				abortBroadcast();
			} else {
				EventBasedNotification.clearEvent(context);
			}

		}
		// On O and later the intent is queued as work under the SMS job id with 1000 ms passed to
		// enqueueWork. Before O, setClass retargets the same intent object at the service and
		// returns it for startService.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			JobSchedulerHelper.enqueueWork(context, SMSAndConnectionJobService.class, QuaveVexJob.SYS_SMS_RECEIVED.getId(), 1000L, smsIntent);
		} else {
			context.startService(smsIntent.setClass(context,
					SMSAndConnectionService.class));
		}
	}

	/**
	 * Any Exception from initialisation is logged and swallowed, so the Wi-Fi handler that calls
	 * this carries on. The application context is passed so that no shorter-lived context is
	 * handed on.
	 */
	public static void initializeApp(Context context) {
		try {
			AppInitializer.initialize(context.getApplicationContext());
		} catch (Exception ex) {
			Log2.error(TAG, "Exception ", ex);
		}
	}

	/**
	 * Lazily builds one ComponentRegistrar per receiver instance. Its getState() result is
	 * compared with 2 before upsell notifications are rescheduled.
	 */
	private FeatureChecker2 getSubscriptionState(Context context) {
		if (subscriptionState == null) {
			subscriptionState = new ComponentRegistrar(context);
		}
		return subscriptionState;
	}

	/**
	 * Always passes true, so an own-package match in handlePackageChange marks the app as updated.
	 */
	public void handlePackageEvent(Intent intent, Context context) {
		handlePackageChange(intent, context, true);
	}

	/**
	 * Refreshes notification state, tells the registrar the licence changed, and shows a ticker
	 * plus a settings broadcast when the data string belongs to an uninstall listener. The method
	 * flag then controls the own-package check. For example, PACKAGE_REPLACED with data "package:"
	 * followed by this app's package name sets the updated flag, while PACKAGE_DATA_CLEARED passes
	 * false and never does.
	 */
	public void handlePackageChange(Intent intent, Context context,
									boolean method) {
		String strPkgRemovedData = intent.getDataString();
		if (Log2.isLoggable(TAG, Log.DEBUG)) {
			Log2.debug(TAG, "Package data string = " + strPkgRemovedData);
		}
		NotificationStateUpdater
				.update(context, false);

		Log2.debug(TAG,
				"Informing notification tray component about the change");
		new ComponentRegistrar(context).notifyLicenseChanged();
		if (SettingsBroadcaster.isUninstallListener(strPkgRemovedData)) {
			// The integer resource is passed unchanged as the first argument of addTicker.
			int incr = context.getResources().getInteger(
					ResourceIds.IntegerRes.ws_ntf_upa_enabled_prior);

			String appName = dataStorage.getApplicationName();
			String notificationMsg = StringFormatter.format(
					context.getString(ResourceIds.StringRes.ws_upa_notifcation),
					new String[]{appName});

			NotificationTray.getInstance(context).addTicker(incr,
					notificationMsg);

			SettingsBroadcaster.broadcastSettings(context);
		}

		if (method
				&& strPkgRemovedData.equals("package:" + context.getPackageName())) {
			Log2.debug(TAG, "Setting updated app state to TRUE");
			AppConfigStore.getInstance(context)
					.setAppUpdated(true);
			// A second licence-change notification is sent only when the app is already activated
			// at the time of the update.
			if (AppConfigStore.getInstance(context)
					.isActivated()) {
				Log2.debug(TAG,
						"Informing other components about App Update Need not Happen: ");

				new ComponentRegistrar(context).notifyLicenseChanged();
			}
		}
	}

	@Override
	public void handleBroadcast(Context context, final Intent intent) {
		if (context == null) {
			return;
		}

		// The background runnables capture this application context and may run after
		// handleBroadcast has returned.
		final Context appContext = context.getApplicationContext();

		if (intent == null || intent.getAction() == null)
			return;

		QuaveVexIntents wsIntent = QuaveVexIntents
				.fromAction(intent.getAction());
		// Actions that QuaveVexIntents does not recognise are ignored entirely.
		if (wsIntent != null) {
			// Cases that return here are fully handled on this thread. A SIM state change reaches
			// the background task only when no shutdown has been seen. Every other recognised
			// action falls through to the background task.
			switch (wsIntent) {
				case SHUTDOWN_DEVICE:
				case HTC_SHUTDOWN_DEVICE: {
					Log2.debug(TAG, "Shut down device");
					deviceShuttingDown = true;
					return;
				}
				case ACTION_SIM_STATE_CHANGED: {
					if (deviceShuttingDown)
						return;
					break;
				}
				case SYS_SMS_RECEIVED: {
					// SMS handling requires an accepted EULA. Either way the method returns, so
					// SMS events never reach the subscription scheduling in the background task.
					if (StateManager.getInstance(appContext.getApplicationContext()).isEulaAccepted()) {
						handleSmsReceived(appContext, intent);
					} else
						Log2.debug(TAG, "Eula not accepted, hence not processing sms");
					return;
				}
				case HTC_QUICK_BOOT_COMPLETE:
				case SYS_QUICK_BOOT_COMPLETE:
				case SYS_BOOT_COMPLETED: {
					// Boot work runs on a TaskExecutor task so the receiver returns immediately.
					// HTC quick boot, quick boot and normal boot all take this same path.
					TaskExecutor.execute(new TraceableRunnable("WS",
							"handle_boot") {
						@Override
						public void run() {
							if (Log2.isLoggable(TAG, Log.DEBUG)) {
								Log2.debug(TAG,
										"SYS_BOOT_COMPLETED"
												+ System.currentTimeMillis());
							}
							// The flag is consumed by the runnable posted below, which clears it
							// before checking the register reminder, so the reminder check runs at
							// most once per boot signal.
							AppConfigStore.getInstance(
									appContext).setBooleanPref(
									"boot_received", true);
							try {
								ConfigManager.getInstance(appContext.getApplicationContext()).setValue(
										ConfigManager.Configuration.SHOW_NOT_ACTIVATED_NOTIFICATION_REQUEST,
										"false");
							} catch (Exception e) {
								Log2.debug(TAG,
										"Exception thrown in setSubscriptionInformation");
							}
							if (ActivationManager
									.isActivationPending(appContext)) {
								TaskExecutor.getHandler().post(
										new Runnable() {
											@Override
											public void run() {
												// Activation state is checked again when the posted
												// runnable runs, together with isActivated, so
												// nothing happens if activation finished between the
												// post and the run.
												if (ActivationManager
														.isActivationPending(appContext)
														&& !AppConfigStore
														.getInstance(appContext)
														.isActivated()) {
													boolean recieved = AppConfigStore.getInstance(appContext).getBooleanPref(
															"boot_received", false);
													if (recieved) {
														Log2.debug(TAG,
																"boot complete, show notification");
														AppConfigStore.getInstance(appContext).setBooleanPref("boot_received",
																false);
														RegisterReminderNotifier
																.isRegisterReminderDue(appContext.getApplicationContext());
													}
												}
											}

										});
							}
							Intent bootIntent = QuaveVexIntents.BOOT_COMPLETED
									.createIntent(appContext).setClass(
											appContext, BootService.class);
							// The lock-on-restart setting is read only after the EULA is accepted;
							// before that it stays false.
							boolean isLockOnRestart = false;
							if(StateManager.getInstance(appContext.getApplicationContext()).isEulaAccepted())
								isLockOnRestart = AppConfigStore.getInstance(
										appContext).isLockOnRestart();
							TelephonyManager telManager = (TelephonyManager) appContext
									.getSystemService(Context.TELEPHONY_SERVICE);
							// With lock-on-restart off and no SIM, the boot service is deferred.
							// It is scheduled as a job with 10000 ms, or as an RTC alarm at now
							// plus 10000 ms. Otherwise it starts at once through a job with 1 ms
							// or startService. For example, a SIM present gives an immediate
							// start, and SIM absent with lock-on-restart off gives about 10 s of
							// delay.
							if (!isLockOnRestart
									&& telManager.getSimState() == TelephonyManager.SIM_STATE_ABSENT) {
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
									JobSchedulerHelper.schedule(appContext, BootJobService.class,
											QuaveVexJob.BOOT_COMPLETED.getId(), 10000L);
								} else {
									// Uses request code 0 and no flags. An RTC alarm does not wake
									// a sleeping device, so the service may start later than
									// fireAt.
									PendingIntent pin = PendingIntent.getService(appContext, 0, bootIntent, 0);
									AlarmManager am = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
									long fireAt = System.currentTimeMillis() + 10000L;
									AlarmUtils.setAlarm(am, AlarmManager.RTC, fireAt, pin);
									if (Log2.isLoggable(TAG, Log.DEBUG)) {
										Log2.debug(TAG,
												" Start Alarm wait for "
														+ System.currentTimeMillis() +
														10000L);
									}
								}

							} else {
								Log2.debug(TAG,
										"Receieved android.intent.action.BOOT_COMPLETED");
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
									JobSchedulerHelper.schedule(appContext, BootJobService.class,
											QuaveVexJob.BOOT_COMPLETED.getId(), 1L);
								} else {
									appContext.startService(bootIntent);
								}

							}
							// Task scheduling runs after every boot, whichever branch started the
							// boot service.
							SchedulerService.scheduleTasks(appContext);

							// Upsell is rescheduled only when the config flag is enabled, the
							// user_registered preference is true and the subscription state equals
							// 2.
							if (ConfigManager.getInstance(appContext).isEnabled(ConfigManager.Configuration.SHOW_UPSELL_NOTIFICATION)
									&& PreferenceUtils.getBooleanPref(appContext,
									"user_registered")
									&& (2 == getSubscriptionState(appContext).getState())) {
								UpsellNotificationManager.getInstance(appContext).rescheduleUpsellNotificationAfterBoot();
							}

							AppStateUtils.updateState(appContext);
							OneClickDownloadState.getInstance(appContext).resetState();

							// EULA tracking
							EulaTracker eulaTracker = new EulaTracker(appContext);
							StateManager stateManager = StateManager.getInstance(appContext);
							if (Log2.isLoggable(TAG, Log.DEBUG)) {
								Log2.debug(TAG, "Eula Boot Up: isEulaTrackingSchedule : "
										+ stateManager.isEulaTrackingSchedule() + "& isEulaTrackingAfterRegistrationSchedule: "
										+ stateManager.isEulaTrackingAfterRegistrationSchedule());
							}
							// The two tracking checks are independent, so a single boot can post
							// both "2" and "3", either one, or neither.
							if (!stateManager.isEulaTrackingSchedule()) {
								eulaTracker.postRequest("2");
							}

							if (!stateManager.isEulaTrackingAfterRegistrationSchedule()) {
								eulaTracker.postRequest("3");
							}
						}
					});

					return; // case SYS_BOOT_COMPLETED
				}
			}

			// Any Throwable in this task is caught and at most logged at debug level, so a failure
			// in one event never reaches the caller.
			TaskExecutor.execute(new TraceableRunnable("WS", "handle_sys_events") {
				@Override
				public void run() {
					try {
						dataStorage = AppConfigStore.getInstance(appContext.getApplicationContext());
						boolean isEulaAccepted = StateManager.getInstance(appContext.getApplicationContext()).isEulaAccepted();
						// When activated, backup and subscription checks are scheduled. When not
						// activated but silent activation is enabled, only the subscription check
						// is scheduled. At most one of these two branches runs.
						if (dataStorage.isActivated()) {
							scheduleTasksIfActivated(appContext);
							SubscriptionCheckTask.schedule(appContext,
									false);
						}

						if (!dataStorage.isActivated() && ConfigManager.getInstance(appContext).isSilentActivationEnabled()) {
							Log2.debug(TAG, "Activated through SilentActivation & Product Not Activated-Check subscription");
							SubscriptionCheckTask.schedule(appContext,
									false);
						}

						if (Log2.isLoggable(TAG, Log.DEBUG)) {
							Log2.debug(TAG, "Received " + intent.getAction());
							Log2.debug(TAG, "Intent gets action = " + intent.getAction());
							Log2.debug(TAG, "Eula Accepted: " + isEulaAccepted);
						}

						// The action is resolved again inside the runnable. It is non-null here
						// because the outer check already passed for the same action.
						QuaveVexIntents wsIntent = QuaveVexIntents
								.fromAction(intent.getAction());

						// Power connected and charging battery events break to the shared tail
						// below. All other cases return before reaching it.
						switch (wsIntent) {
							case ACTION_POWER_CONNECTED:
								break;
							case ACTION_BATTERY_CHANGED: {
								// A missing extra gives -1. That value matches none of the three
								// stopping statuses, so a battery intent without a status still
								// continues to the tail.
								int batteryStatus = intent.getIntExtra(
										BatteryManager.EXTRA_STATUS,
										-1);
								// Only continue while charging or full
								if (batteryStatus == BatteryManager.BATTERY_STATUS_DISCHARGING
										|| batteryStatus == BatteryManager.BATTERY_STATUS_NOT_CHARGING
										|| batteryStatus == BatteryManager.BATTERY_STATUS_UNKNOWN) {
									return;
								}
								break;
							}
							case ACTION_TIMEZONE_CHANGED: {
								Log2.debug(TAG, "TimeZone changed");
								if (ConfigManager.getInstance(appContext).isEnabled(ConfigManager.Configuration.SHOW_UPSELL_NOTIFICATION) &&
										PreferenceUtils.getBooleanPref(appContext, "user_registered") &&
										(2 == getSubscriptionState(appContext).getState())) {
									// Timezone changes pass 1 and time changes pass 0 to
									// rescheduleUpsellNotification, under the same three
									// conditions used after boot.
									UpsellNotificationManager.getInstance(appContext).rescheduleUpsellNotification(1);
								}
								return;
							}
							case ACTION_TIME_CHANGED: {
								Log2.debug(TAG, "Time changed");

								Log2.debug(TAG, "PROPERTY_USER_REGISTERED = " + PreferenceUtils.getBooleanPref(appContext, "user_registered"));
								Log2.debug(TAG, "ENABLE_UPSELL_IN_ACTIVE_SUBSCRIPTION = " + ConfigManager.getInstance(appContext).isEnabled(ConfigManager.Configuration.ENABLE_UPTRADE_IN_ACTIVE_SUBSCRIPTION));

								if (ConfigManager.getInstance(appContext).isEnabled(ConfigManager.Configuration.SHOW_UPSELL_NOTIFICATION) &&
										PreferenceUtils.getBooleanPref(appContext, "user_registered") &&
										(2 == getSubscriptionState(appContext).getState())) {

									UpsellNotificationManager.getInstance(appContext).rescheduleUpsellNotification(0);
								}
								return;
							}
							case MEDIA_MOUNTED: {
								Log2.debug(TAG, "Media mounted");
								EventBasedNotification
										.handleMediaMounted(appContext);
								return;
							}
							case ACTION_SIM_STATE_CHANGED: {
								Log2.debug(TAG,
										"Phone State Changed, send intent");
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
									// A fresh intent from createIntent is queued here, not the
									// received broadcast, so the system's extras are not passed
									// on.
									JobSchedulerHelper.enqueueWork(appContext, SMSAndConnectionJobService.class, QuaveVexJob.ACTION_SIM_STATE_CHANGED.getId(), 1000L, QuaveVexIntents.ACTION_SIM_STATE_CHANGED.createIntent(appContext));
								} else {
									appContext
											.startService(QuaveVexIntents.ACTION_SIM_STATE_CHANGED
													.createIntent(appContext)
													.setClass(appContext,
															SMSAndConnectionService.class));
								}
								return;
							}
							case ACTION_AIRPLANE_MODE_CHANGED: {
								Log2.debug(TAG, "Airplane mode changed");
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
									JobSchedulerHelper.enqueueWork(appContext, SMSAndConnectionJobService.class, QuaveVexJob.AIRPLANE_MODE_CHANGE.getId(), 1000L, QuaveVexIntents.AIRPLANE_MODE_CHANGE.createIntent(appContext));
								} else {
									appContext
											.startService(QuaveVexIntents.AIRPLANE_MODE_CHANGE
													.createIntent(appContext)
													.setClass(appContext,
															SMSAndConnectionService.class));
								}
								return;
							}
							case SYS_WIFI_NETWORK_CHANGE: {
								ConfigManager config = ConfigManager.getInstance(appContext);
								NetworkInfo networkInfo = (NetworkInfo) intent.getParcelableExtra("networkInfo");
								// Silent activation starts only when the network is connected, the
								// stored EULA status equals the configured EULA_ACCEPTED value,
								// and silent activation is not yet done. Wi-Fi must also be
								// monitored, or silent activation must be enabled while the app is
								// not activated. This path calls startService on every API level.
								if (config.isWifiNetworkMonitored() || (config.isSilentActivationEnabled() && !(dataStorage.isActivated()))) {
									if (Log2.isLoggable(TAG, Log.DEBUG)) {
										Log2.debug(TAG, "networkInfo.isConnected::" + networkInfo.isConnected());
									}
									if (networkInfo.isConnected() && config.getEulaStatus().equals(config.getValue(ConfigManager.Configuration.EULA_ACCEPTED))
											&& !(config.isSilentActivationDone())) {
										appContext.startService(QuaveVexIntents.SILENT_ACTIVATION_TASK.createIntent(appContext));
									}
								}

								// Independently of the check above, an activated app is
								// initialised again each time the connected network info arrives.
								if (networkInfo.isConnected() && dataStorage.isActivated()) {
									initializeApp(appContext);
								}
								return;
							}
							// Package events are ignored until the EULA is accepted.
							case PACKAGE_ADDED:
								if (isEulaAccepted) {
									Log2.debug(TAG, "calling packafe added");
									EventBasedNotification.handlePackageAdded(appContext);
									handlePackageEvent(intent, appContext);
								}
								return;
							case PACKAGE_REMOVED:
								if (isEulaAccepted) {
									String strPkgRemovedData = intent
											.getDataString();
									// The phone is locked only when the removed package is an
									// uninstall listener, the removal is not part of a replace,
									// and the app is activated. Because of the replacing check, an
									// update of that package does not trigger the lock.
									if (SettingsBroadcaster
											.isUninstallListener(strPkgRemovedData)
											&& !(intent
											.getBooleanExtra(
													QuaveVexIntents.PACKAGE_EXTRA_REPLACING
															.toString(),
													false))
											&& AppConfigStore.getInstance(
											appContext)
											.isActivated()) {
										CommandWrapper
												.lockPhoneWithStoredCommand(
														appContext,
														true,
														6);
									}

									if (Log2.isLoggable(TAG, Log.DEBUG)) {
										Log2.debug(TAG,
												"strPkgRemovedData = "
														+ strPkgRemovedData);
									}

									// Passes true here, while handlePackageChange passes false to
									// the same update call.
									NotificationStateUpdater
											.update(appContext, true);

									Log2.debug(
											TAG,
											"Informing notification tray component about the change");
									new ComponentRegistrar(appContext).notifyLicenseChanged();
								}
								return;
							// Data clears pass false, so the own-package update flag is never set.
							// Replacements pass true, the same as package additions.
							case PACKAGE_DATA_CLEARED:
								if (isEulaAccepted) {
									handlePackageChange(intent, appContext,
											false);
								}
								return;
							case PACKAGE_REPLACED:
								if (isEulaAccepted) {
									handlePackageChange(intent, appContext,
											true);
								}
								return;
							default:
								return;
						}

						// Reached for power connected and for battery charging or full
						if (CommonPhoneUtils.getSimSlotCount(appContext) >= 4) {
							AutoBackupTask.startIfDue(appContext);
							if (ConfigManager.getInstance(appContext).isDeviceCharging()) {
								Log2.debug(TAG, "Device is charging. Let us dispatch GA data.");
							}
						}
						// Runs on every event that reaches the tail, whatever the slot count.
						SafeZoneUtils.trySend(appContext);
					} catch (Throwable t) {
						if (Log2.isLoggable(TAG, Log.DEBUG)) {
							Log2.debug(TAG, "Exception:" + t
									+ "\nStack Trace: " + t.getStackTrace());
						}
					}
				}
			});
		}
	}
}
