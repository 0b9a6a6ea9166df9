/*
 * Static entry points that build unlock, lock, locate, alarm-stop and AuthSIM commands through
 * CommandManager and hand them to the command service. Most methods create a command from its
 * Commands name and fill string key values. They then queue it on WSCommandService and start that
 * service; if the start is refused with IllegalStateException, on API 26 and up the command goes
 * to WSCommandJobService and a job is scheduled instead. AuthSIM either dispatches SMS messages at
 * once or parks a ServerInterface in the shared authSimReceiver until connectivity returns. Lock
 * and locate can replay command strings stored in AppConfigStore.
 */
package com.ixsarix.commands;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.PersistableBundle;
import android.text.TextUtils;
import android.util.Log;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.command.Command;
import com.zenrivio.command.CommandFormatter;
import com.zenrivio.command.CommandManager;
import com.zenrivio.command.CommandResponseListener;
import com.zenrivio.commandService.OperationRelay;
import com.zenrivio.commandService.ServerInterface;
import com.zenrivio.commands.Commands;
import com.zenrivio.resources.ResourceIds;
import com.zenrivio.utils.JobSchedulerHelper;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.StateManager;
import com.zenrivio.capability.CapabilityManager;
import com.zenrivio.capability.telephony.TelephonyCapability;
import com.zenrivio.registration.storage.RegPolicyManager;
import com.ixsarix.core.services.WSCommandJobService;
import com.ixsarix.core.services.WSCommandService;
import com.ixsarix.dataStorage.AppConfigStore;
import com.ixsarix.dataStorage.WSConfigManager;
import com.ixsarix.dataStorage.WSFeatureConfig;
import com.ixsarix.utils.BuddyUtils;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.StringFormatter;
import com.ixsarix.utils.TimeUtils;
import com.ixsarix.utils.QuaveVexIntents;
import com.ixsarix.utils.QuaveVexJob;

/**
 * This class has all the commands necessary to communicate with the commands
 * business logic. For example, call lockPhone() to initiate the lock command.
 */
public class CommandWrapper {
	/**
	 * Single receiver shared by both AuthSIM methods. Each HTTP send overwrites its sender and
	 * relay and registers it again, and AuthSimReceiver unregisters this same instance after
	 * sending.
	 */
	public static AuthSimReceiver authSimReceiver = new AuthSimReceiver();

	/**
	 * Call to inform that the device is unlocked
	 */
	public static void onPhoneUnlocked(Context context) {
		UnlockCommand command = (UnlockCommand) CommandManager.getInstance(context)
				.createCommand(Commands.ULK.toString());
		// The unsafe SIM time is reset to 0 and the state to -1 only when CommandManager returned
		// a command, and only after execute() has returned.
		if (command != null) {
			command.execute();
			Log2.debug("CommandWrapper",
					"Phone unlock, setting unsafe sim inserted time to 0");
			AppConfigStore.getInstance(context).setUnsafeSimInsertedTime(0L);
			AppConfigStore.getInstance(context).setUnsafeSimState(-1);
		}
	}

	/**
	 * Use this to send any Command
	 */
	public static void sendCommand(Context context, Command cmd) {
		try {
			// The command is queued first, and the start intent carries 1 under
			// HANDLE_NEW_REQ_EXTRA_NUM for this one command.
			WSCommandService.addCommandToExecute(cmd);
			context.startService(QuaveVexIntents.HANDLE_NEW_REQ
					.getIntent(context).putExtra(
							QuaveVexIntents.HANDLE_NEW_REQ_EXTRA_NUM
									.toString(), 1));
		} catch (IllegalStateException e) {
			// startService throws IllegalStateException when the app may not start a background
			// service. On API 26 and up the command is then also handed to WSCommandJobService,
			// and a HANDLE_NEW_REQ job is scheduled with the same count in a PersistableBundle.
			// Below API 26 nothing is done beyond the earlier queue call.
			if (Build.VERSION.SDK_INT >= 26) {
				WSCommandJobService.addCommandToExecute(cmd);
				PersistableBundle bundle = new PersistableBundle();
				bundle.putInt(
						QuaveVexIntents.HANDLE_NEW_REQ_EXTRA_NUM.toString(), 1);
				JobSchedulerHelper.schedule(context,
						WSCommandJobService.class,
						QuaveVexJob.HANDLE_NEW_REQ.getId(), 1L, bundle);
			}
		}
	}

	/**
	 * Call for locking the phone.
	 * 
	 * @param strMsg
	 *            customized message to be shown in the locked page
	 */
	public static void lockPhoneWithMessage(Context context, String strMsg,
			boolean isSubsequentLock, int isRetriedCnt) {
		LockCommand cmd = (LockCommand) CommandManager.getInstance(context).createCommand(
				Commands.LK.toString());
		Log2.debug("CommandWrapper", "The phone is about to be locked");
		// The lock text goes under key m. isSubsequentLock becomes "1" or "0" under a, and the
		// retry count is stored as a decimal string under lr, so 2 becomes "2".
		cmd.setKeyValue(LockCommand.Keys.m.toString(), strMsg);
		cmd.setKeyValue(LockCommand.Keys.a.toString(), isSubsequentLock ? "1" : "0");
		cmd.setKeyValue(LockCommand.Keys.lr.toString(), "" + isRetriedCnt);
		// Same queue-then-start pattern as sendCommand, with the same job-service fallback on API
		// 26 and up.
		try {
			WSCommandService.addCommandToExecute(cmd);
			context.startService(QuaveVexIntents.HANDLE_NEW_REQ
					.getIntent(context).putExtra(
							QuaveVexIntents.HANDLE_NEW_REQ_EXTRA_NUM
									.toString(), 1));
		} catch (IllegalStateException e) {
			if (Build.VERSION.SDK_INT >= 26) {
				WSCommandJobService.addCommandToExecute(cmd);
				PersistableBundle bundle = new PersistableBundle();
				bundle.putInt(
						QuaveVexIntents.HANDLE_NEW_REQ_EXTRA_NUM.toString(), 1);
				JobSchedulerHelper.schedule(context,
						WSCommandJobService.class,
						QuaveVexJob.HANDLE_NEW_REQ.getId(), 1L, bundle);
			}
		}
	}

	/**
	 * Locks with a retry count of 0; a stored lock command is still preferred when one exists.
	 */
	public static void lockPhone(Context context, boolean lockViaServer) {
		lockPhoneWithStoredCommand(context, lockViaServer, 0);
	}

	/**
	 * Call for locking the phone. Uses the stored lock command if there is
	 * one, otherwise builds a new lock command.
	 */
	public static void lockPhoneWithStoredCommand(Context context,
			boolean lockViaServer, int lockRetryCount) {
		AppConfigStore infoStore = AppConfigStore.getInstance(context);
		String strMsg = null;
		// Nothing is queued when protection is disabled, whatever lockViaServer says.
		if (infoStore.isProtectionEnabled()) {
			Log2.debug("CommandWrapper", "The phone is about to be locked");

			Command cmd = null;
			String strLockCommand = infoStore.getStoredLockCommand();
			// A stored command string is parsed first. On a parse failure it is only logged and
			// cmd stays null, so the method falls back to building a new LK command. A stored
			// command that parses is queued as it is, without lockViaServer or lockRetryCount
			// applied.
			if (strLockCommand != null && strLockCommand.length() > 0) {
				// try to get the message from the stored lock command (can
				// contain pin and other user specific settings)
				try {
					cmd = CommandFormatter.parseCommand(context,
							infoStore.getStoredLockCommand(), "");
					Log2.debug("CommandWrapper",
							"Stored command parsed successfully");
				} catch (Exception e) {
					Log2.error("CommandWrapper",
							"Cannot parse stored lock command");
				}
			}
			// Instead of setting message directly we need to compose the
			// message from the preferences
			if (cmd == null) {
				// compose the message if it has buddy tags, this could
				// change dynamically
				strMsg = infoStore.getLockMessage();
				// Only messages with a {0} placeholder are rewritten. With no buddy numbers, the
				// configured message is kept and {0} is filled from the StateManager contact
				// number, or from the default contact when that is empty. With buddy numbers, the
				// configured message is replaced by ws_def_lock_msg_buddy and {0} gets the buddy
				// numbers.
				if (strMsg.contains("{0}")) {
					String strBuddies = infoStore.getContactNumbers(true, true);
					if (strBuddies.equals("")) {
						Log2.debug("CommandWrapper", "Buddy numbers are null");
						strBuddies = StateManager.getInstance(context).getContactNumber();
						if (TextUtils.isEmpty(strBuddies)) {
							strBuddies = BuddyUtils.getDefaultContact(context);
						}
					} else {
						strMsg = context
								.getResources()
								.getString(
										ResourceIds.StringRes.ws_def_lock_msg_buddy);
					}
					String data[] = { strBuddies };
					// format it using String formatter
					strMsg = StringFormatter.format(strMsg, data);
				}
				cmd = (LockCommand) CommandManager.getInstance(context).createCommand(
						Commands.LK.toString());
				cmd.setKeyValue(LockCommand.Keys.m.toString(), strMsg);
				cmd.setKeyValue(LockCommand.Keys.lr.toString(), "" + lockRetryCount);
				// Not locking via the server marks the command INCOMING_FROM_SERVER; otherwise it
				// keeps the direction createCommand gave it.
				if (!lockViaServer) {
					cmd.setDirection(Command.Direction.INCOMING_FROM_SERVER);
				}
			}
			try {
				WSCommandService.addCommandToExecute(cmd);
				context.startService(QuaveVexIntents.HANDLE_NEW_REQ
						.getIntent(context).putExtra(
								QuaveVexIntents.HANDLE_NEW_REQ_EXTRA_NUM
										.toString(), 1));
			} catch (IllegalStateException e) {
				if (Build.VERSION.SDK_INT >= 26) {
					WSCommandJobService.addCommandToExecute(cmd);
					PersistableBundle bundle = new PersistableBundle();
					bundle.putInt(
							QuaveVexIntents.HANDLE_NEW_REQ_EXTRA_NUM.toString(), 1);
					JobSchedulerHelper.schedule(context,
							WSCommandJobService.class,
							QuaveVexJob.HANDLE_NEW_REQ.getId(), 1L, bundle);
				}
			}
		}
	}

	/**
	 * Call for requesting location of the phone.
	 * 
	 * @param alarm
	 *            true - sound alarm , false - just send location
	 * @param sendNotifications
	 *            true - if location is to be sent to buddies
	 */
	public static void requestLocation(Context context, boolean alarm,
			boolean sendNotifications) {
		LocationCommand cmd = (LocationCommand) CommandManager.getInstance(context).createCommand(
				Commands.L.toString());

		// An alarm request sets bl to "1" and tags the command with the SOS trigger, and
		// notifications set ch to "1". Neither key is written as "0" when its flag is false.
		if (alarm) {
			cmd.setKeyValue(LocationCommand.Keys.bl.toString(), "1");
			cmd.setTrigger("SOS");
		}
		if (sendNotifications) {
			cmd.setKeyValue(LocationCommand.Keys.ch.toString(), "1");
		}
		// These keys are always set: ts, rts, sf and lf to "1", cnt to "-1", and ctsp to the
		// current timestamp from TimeUtils.
		cmd.setKeyValue(LocationCommand.Keys.ts.toString(), "1");
		cmd.setKeyValue(LocationCommand.Keys.rts.toString(), "1");
		cmd.setKeyValue(LocationCommand.Keys.sf.toString(), "1");
		cmd.setKeyValue(LocationCommand.Keys.lf.toString(), "1");
		cmd.setKeyValue(LocationCommand.Keys.cnt.toString(), "-1");
		cmd.setKeyValue(LocationCommand.Keys.ctsp.toString(), TimeUtils.getCurrentTimestamp());
		// Always marked INCOMING_FROM_SERVER, the same direction a lock gets when it is not sent
		// via the server.
		cmd.setDirection(Command.Direction.INCOMING_FROM_SERVER);
		try {
			WSCommandService.addCommandToExecute(cmd);
			context.startService(QuaveVexIntents.HANDLE_NEW_REQ
					.getIntent(context).putExtra(
							QuaveVexIntents.HANDLE_NEW_REQ_EXTRA_NUM
									.toString(), 1));
		} catch (IllegalStateException e) {
			if (Build.VERSION.SDK_INT >= 26) {
				WSCommandJobService.addCommandToExecute(cmd);
				PersistableBundle bundle = new PersistableBundle();
				bundle.putInt(
						QuaveVexIntents.HANDLE_NEW_REQ_EXTRA_NUM.toString(), 1);
				JobSchedulerHelper.schedule(context,
						WSCommandJobService.class,
						QuaveVexJob.HANDLE_NEW_REQ.getId(), 1L, bundle);
			}
		}

	}

	/**
	 * Send auth Sim command, either by SMS or over http once connectivity is
	 * available.
	 * 
	 * @param isSilent
	 *            true to send the AuthSim command by SMS
	 * @param phoneNumberMissing
	 *            true if the phone number is missing in the AppConfigStore
	 * @param subsitituteSIM
	 *            true to add the no SIM flag to the command
	 * @param relay
	 *            notified when the operation has ended
	 */
	public static void sendAuthSim(Context context, boolean isSilent,
			boolean phoneNumberMissing, boolean subsitituteSIM,
			OperationRelay relay) {
		ServerInterface commandSender = null;

		// When the ETrack_SIM feature is off, the method only logs, and the relay is never
		// notified.
		boolean allowAuthsim = WSFeatureConfig.ETrack_SIM.isEnabled(context);
		if (!allowAuthsim) {
			Log2.debug("CommandWrapper", "Not sending AuthSIM when feature is not enabled");
		} else {
			if (Log2.isLoggable("CommandWrapper", Log.DEBUG)) {
				Log2.debug("CommandWrapper", "Sending auth SIM. Over SMS is :"
						+ isSilent);
			}
			AuthSimCommand cmd = (AuthSimCommand) CommandManager.getInstance(context)
					.createCommand(Commands.AUTHSIM.toString());
			// il is "1" when the phone number is missing and "0" otherwise.
			cmd.setKeyValue(AuthSimCommand.Keys.il.toString(),
					phoneNumberMissing ? "1" : "0");
			if (Log2.isLoggable("CommandWrapper", Log.DEBUG)) {
				Log2.debug("CommandWrapper",
						"Phone Number = "
								+ AppConfigStore.getInstance(context).getPhoneNumber());
			}
			// The fa flag is considered when a phone number is required or none is stored. It also
			// needs the telephony capability's number to be registered with RegPolicyManager.
			if (CommonPhoneUtils.isPhoneNumberRequired(context) || TextUtils.isEmpty(AppConfigStore.getInstance(context).getPhoneNumber())) {
				Log2.debug("CommandWrapper", "Adding FA flag");
				if (isTelephonyRegistered(context)) {
					// The FA_SEND check and set happen under the class lock, so concurrent callers
					// in this process add fa=1 at most once. After that FA_SEND stays true and
					// later AuthSIM commands go out without fa.
					synchronized (CommandWrapper.class) {
						boolean canSendFARequest = !StateManager.getInstance(context)
								.getBooleanPref("FA_SEND", false);
						if (canSendFARequest) {
							cmd.setKeyValue(AuthSimCommand.Keys.fa.toString(), "1");
							StateManager.getInstance(context).setBooleanPref("FA_SEND", true);
						}
					}
				}
			}
			if (subsitituteSIM) {
				// s is set to "nosim" only when subsitituteSIM is true; otherwise the key stays
				// unset.
				cmd.setKeyValue(AuthSimCommand.Keys.s.toString(), "nosim");
			}
			// This ServerInterface is sent only on the HTTP branch; the SMS branch dispatches the
			// command's own SMS messages.
			commandSender = new ServerInterface(context, false);
			commandSender.addCommand(cmd);
			if (Log2.isLoggable("CommandWrapper", Log.DEBUG)) {
				Log2.debug("CommandWrapper",
						"auth SIM command = " + commandSender.toString());
			}

			// send an SMS if such is the preference in the configuration of
			// the application
			if (isSilent) {
				try {
					// IS_AN_AUTHSIM is "true" while the dispatch loop runs and is set back to
					// "false" after it. If SMS is unsupported or disabled, nothing is sent, yet
					// the relay is still told the operation ended. If any dispatch throws, the
					// catch only logs, and neither the flag reset nor the relay call runs.
					if (CommonPhoneUtils.isSmsSupported(context) && ConfigManager.getInstance(context).isSmsEnabled()) {
						ConfigManager.getInstance(context).setConfig(
								ConfigManager.Configuration.IS_AN_AUTHSIM, "true");
						String msgs[] = cmd.getSmsMessages();
						// Each SMS message is wrapped by buildRequestPayload and dispatched with
						// the current WSConfigManager setting value.
						for (String msg : msgs) {
							CommandDispatcher.dispatch(ServerInterface
									.buildRequestPayload(context, msg, true),
									WSConfigManager.getInstance(context)
											.getSettingValue(), context, true);
						}
						ConfigManager.getInstance(context).setConfig(
								ConfigManager.Configuration.IS_AN_AUTHSIM, "false");
					}
					if (relay != null)
						relay.operationEnded("CommandWrapper",
								" Send AUTH SIM - by sms");
				} catch (Exception ex) {
					Log2.error("CommandWrapper", "", ex);
				}
			} else if (!isSilent) {
				Log2.debug("CommandWrapper", " Send AUTH SIM - by http");
				// The send is deferred: the setters replace any sender and relay still held by the
				// shared receiver. AuthSimReceiver then sends and calls the relay once a connected
				// broadcast arrives.
				authSimReceiver.setCommandSender(commandSender);
				authSimReceiver.setListener(relay);
				context.registerReceiver(authSimReceiver, new IntentFilter(
						ConnectivityManager.CONNECTIVITY_ACTION));
			}
		}
	}

	/**
	 * Queues a plain text locate command for all buddies.
	 */
	public static void requestAllBuddiesLocation(Context context) {
		LocationCommand cmd = (LocationCommand) CommandManager.getInstance(context).createCommand(
				Commands.L.toString());
		// Only the sender "allbuddies" and the INCOMING_PLAIN_TEXT direction are set; no key
		// values are added.
		cmd.setSender("allbuddies");
		cmd.setDirection(Command.Direction.INCOMING_PLAIN_TEXT);
		try {
			WSCommandService.addCommandToExecute(cmd);
			context.startService(QuaveVexIntents.HANDLE_NEW_REQ
					.getIntent(context).putExtra(
							QuaveVexIntents.HANDLE_NEW_REQ_EXTRA_NUM
									.toString(), 1));
		} catch (IllegalStateException e) {
			if (Build.VERSION.SDK_INT >= 26) {
				WSCommandJobService.addCommandToExecute(cmd);
				PersistableBundle bundle = new PersistableBundle();
				bundle.putInt(
						QuaveVexIntents.HANDLE_NEW_REQ_EXTRA_NUM.toString(), 1);
				JobSchedulerHelper.schedule(context,
						WSCommandJobService.class,
						QuaveVexJob.HANDLE_NEW_REQ.getId(), 1L, bundle);
			}
		}
	}

	/**
	 * Same flow as sendAuthSim with three differences: a null AuthSIM command is only logged, the
	 * fa flag is never added, and the phone number is not logged. The relay is not notified when
	 * the feature is off or the command is null.
	 */
	public static void sendAuthSimChecked(Context context, boolean isSilent,
			boolean phoneNumberMissing, boolean subsitituteSIM,
			OperationRelay relay) {
		ServerInterface commandSender = null;

		boolean allowAuthsim = WSFeatureConfig.ETrack_SIM.isEnabled(context);
		if (!allowAuthsim) {
			Log2.debug("CommandWrapper", "Not sending AuthSIM when feature is not enabled");
		} else {
			if (Log2.isLoggable("CommandWrapper", Log.DEBUG)) {
				Log2.debug("CommandWrapper", "Sending auth SIM. Over SMS is :"
						+ isSilent);
			}
			AuthSimCommand cmd = (AuthSimCommand) CommandManager.getInstance(context)
					.createCommand(Commands.AUTHSIM.toString());
			if (cmd == null) {
				Log2.debug("CommandWrapper", "Authsim is null");
			} else {
				cmd.setKeyValue(AuthSimCommand.Keys.il.toString(),
						phoneNumberMissing ? "1" : "0");
				if (subsitituteSIM) {
					cmd.setKeyValue(AuthSimCommand.Keys.s.toString(), "nosim");
				}
				commandSender = new ServerInterface(context, false);
				commandSender.addCommand((Command) cmd);
				if (Log2.isLoggable("CommandWrapper", Log.DEBUG)) {
					Log2.debug("CommandWrapper",
							"auth SIM command = " + commandSender.toString());
				}

				// send an SMS if such is the preference in the configuration of
				// the application
				if (isSilent) {
					try {
						if (CommonPhoneUtils.isSmsSupported(context) && ConfigManager.getInstance(context).isSmsEnabled()) {
							ConfigManager
									.getInstance(context)
									.setConfig(ConfigManager.Configuration.IS_AN_AUTHSIM,
											"true");
							String msgs[] = cmd.getSmsMessages();
							for (String msg : msgs) {
								CommandDispatcher.dispatch(
										ServerInterface.buildRequestPayload(
												context, msg, true),
										WSConfigManager
												.getInstance(context)
												.getSettingValue(), context,
										true);
							}
							ConfigManager
									.getInstance(context)
									.setConfig(ConfigManager.Configuration.IS_AN_AUTHSIM,
											"false");
						}
						if (relay != null)
							relay.operationEnded("CommandWrapper",
									"Send AUTH SIM - by sms");
					} catch (Exception ex) {
						Log2.error("CommandWrapper", "", ex);
					}
				} else if (!isSilent) {
					Log2.debug("CommandWrapper", " Send AUTH SIM - by http");
					authSimReceiver.setCommandSender(commandSender);
					authSimReceiver.setListener(relay);
					context.registerReceiver(authSimReceiver, new IntentFilter(
							ConnectivityManager.CONNECTIVITY_ACTION));
				}
			}
		}
	}

	public static void stopAlarm(Context context) {
		// This method does not use the service queue. It sends AL with a set to "0" as an
		// OUTGOING_SERVER_CMD straight through CommandManager, and the listener ignores both
		// responses and errors, so a failure goes unnoticed.
		Command cmd = CommandManager.getInstance(context).createCommand(
				Commands.AL.toString());
		cmd.setKeyValue(AlarmCommand.Keys.a.toString(), "0");
		cmd.setDirection(Command.Direction.OUTGOING_SERVER_CMD);
		CommandManager.getInstance(context).sendCommand(cmd, new CommandResponseListener() {
			@Override
			public void onError(Command[] command, int i) {
			}

			@Override
			public void onResponse(Command[] command, String msg) {
			}
		});
	}

	public static void resendStoredLocateCommand(Context context) {
		AppConfigStore infoStore = AppConfigStore.getInstance(context);
		Command cmd = null;
		String strLocateCommand = infoStore.getLocationCommandString();
		// Nothing happens when no locate command string is stored.
		if (strLocateCommand == null || strLocateCommand.length() <= 0)
			return;
		// Parse errors and other exceptions while queuing are logged at debug level and dropped,
		// and a null parse result is skipped.
		try {
			// try to get the message from the stored locate command (can
			// contain pin and other user specific settings)
			cmd = CommandFormatter.parseCommand(context, strLocateCommand, "");
			if (cmd != null) {
				try {
					WSCommandService.addCommandToExecute(cmd);
					context.startService(QuaveVexIntents.HANDLE_NEW_REQ
							.getIntent(context).putExtra(
									QuaveVexIntents.HANDLE_NEW_REQ_EXTRA_NUM
											.toString(), 1));
				} catch (IllegalStateException e) {
					if (Build.VERSION.SDK_INT >= 26) {
						WSCommandJobService.addCommandToExecute(cmd);
						PersistableBundle bundle = new PersistableBundle();
						bundle.putInt(
								QuaveVexIntents.HANDLE_NEW_REQ_EXTRA_NUM.toString(), 1);
						JobSchedulerHelper.schedule(context,
								WSCommandJobService.class,
								QuaveVexJob.HANDLE_NEW_REQ.getId(), 1L, bundle);
					}
				}
			}
		} catch (Exception e) {
			Log2.debug("CommandWrapper",
					"Error in fetching location command", e);
		}
	}

	/**
	 * Returns false when the mfe:TelephonyCapability capability is absent; otherwise
	 * RegPolicyManager decides from the capability's phone number.
	 */
	private static boolean isTelephonyRegistered(Context context) {
		boolean result = false;
		CapabilityManager cap = new CapabilityManager(context);
		TelephonyCapability tc = (TelephonyCapability) cap
				.getCapability("mfe:TelephonyCapability");
		if (tc != null) {
			String phoneNumber = tc.getPhoneNumber();
			result = RegPolicyManager.getInstance(context).isRegisteredNumber(
					phoneNumber);
		}
		return result;
	}
}
