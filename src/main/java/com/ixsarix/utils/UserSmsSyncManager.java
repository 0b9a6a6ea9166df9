package com.ixsarix.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.android.network.NetworkManager;
import com.zenrivio.android.network.NetworkManagerDelegate;
import com.zenrivio.command.Command;
import com.zenrivio.command.CommandListener;
import com.zenrivio.command.CommandManager;
import com.zenrivio.commandService.NetworkRequester;
import com.zenrivio.commandService.ServerInterface;
import com.zenrivio.commands.Commands;
import com.zenrivio.network.NetworkError;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.commands.CommandWrapper;
import com.ixsarix.commands.UserUpdateCommand;
import com.ixsarix.commands.WSBaseCommand;
import com.ixsarix.activation.ActivationManager;
import com.ixsarix.dataStorage.AppConfigStore;
import com.ixsarix.dataStorage.WSFeatureConfig;

/**
 * Process-wide singleton that sends the UU command with the smsc flag when SMS approval changes or
 * the network returns. On an approval change it also sends a pending auth SIM SMS.
 */
public class UserSmsSyncManager implements SharedPreferences.OnSharedPreferenceChangeListener, NetworkManager.NetworkObserver {

	private static final String TAG = "UserSmsOptionsMgr";

	/**
	 * Volatile so the double-checked lock in getInstance never hands out a partly built instance.
	 */
	private volatile static UserSmsSyncManager instance = null;

	private Context context;

	private UserSmsSyncManager(Context ctx) {
		this.context = ctx;
	}

	public static UserSmsSyncManager getInstance(Context ctx) {
		if (instance == null) {
			synchronized (UserSmsSyncManager.class) {
				if (instance == null) {
					// should be application context!
					instance = new UserSmsSyncManager(ctx.getApplicationContext());
					// Runs only for the first instance, so listeners are registered once per
					// process.
					instance.registerListeners();
				}
			}
		}
		return instance;
	}

	private void registerListeners() {
		// Only changes to this preferences file reach onSharedPreferenceChanged. SharedPreferences
		// holds listeners weakly, and the static instance keeps this one reachable.
		SharedPreferences prefs = context.getSharedPreferences("QuaveVexAppConfig", Context.MODE_PRIVATE);
		prefs.registerOnSharedPreferenceChangeListener(this);
		NetworkManagerDelegate nmDelegate = new NetworkManagerDelegate(context);
		nmDelegate.registerObserver(NetworkManager.Constraint.Any, this);
	}
	
	/**
	 * Sends the user update now, or marks it as pending when the network is unavailable.
	 */
	private void sendPendingTrackSimState() {
		boolean isNetWorkConnected = NetworkRequester.isNetworkConnected(context);
		if(!isNetWorkConnected) {
			if (Log2.isLoggable(TAG, Log.DEBUG)) {
				Log2.debug(TAG, "Pending update track sim state to server as net work is unavailable");
			}
			// Left for onNetworkAvailable, which resends when this flag is set.
			AppConfigStore.getInstance(context).setHasPendingTrackSimState(true);
		} else {
			sendUserUpdateCommand(context);
		}
	}
	
	/**
	 * Sends a pending auth SIM request by SMS if sending SMS is allowed.
	 */
	private void sendPendingAuthSim() {
		// Both SMS gates return before the pending flag is read, so a pending auth SIM stays
		// pending for a later change.
		if(!ConfigManager.getInstance(context).canSendSms()) {
			if (Log2.isLoggable(TAG, Log.DEBUG)) {
				Log2.debug(TAG, "Disable send pending auth sim as canSendSMS is false");
			}
			return;
		}
		
		if(!ConfigManager.getInstance(context).canSendSmsByUserOptions()) {
			if (Log2.isLoggable(TAG, Log.DEBUG)) {
				Log2.debug(TAG, "Disable send pending auth sim as canSendSMSByUserOptions is false");
			}
			return;
		}

		AppConfigStore appCS = AppConfigStore.getInstance(context);
		
		if (appCS.isHasPendingAuthsim()) {
			if(appCS.isPendingAuthsimWithFaParam()) {
				int forcedAuthSIMLimit = ConfigManager.getInstance(context).getIntegerConfig(
						ConfigManager.Configuration.FORCED_AUTHSIM_LIMIT);
				int forcedAuthSIMCount = ConfigManager.getInstance(context).getIntegerConfig(
						ConfigManager.Configuration.FORCED_AUTHSIM_COUNT);

				// Sends only while count < limit. With limit 3, sends happen at counts 0, 1 and 2,
				// and the count is raised after each send.
				if (WSFeatureConfig.ETrack_SIM.isEnabled(context) 
						&& forcedAuthSIMCount < forcedAuthSIMLimit) {
					if (Log2.isLoggable(TAG, Log.DEBUG)) {
						Log2.debug(TAG,
								"start sending pending auth sim with fa param by sms");
					}
					CommandWrapper.sendAuthSim(context, true, appCS.getAuthSimNumber(), false, null);
					appCS.setPendingAuthsimWithFaParam(false);
					ConfigManager.getInstance(context).setConfig(ConfigManager.Configuration.FORCED_AUTHSIM_COUNT,
							(forcedAuthSIMCount + 1));
				} else {
					if (Log2.isLoggable(TAG, Log.DEBUG)) {
						Log2.debug(TAG,
								"Disable sending pending auth sim as forcedAuthSIMCount >= forcedAuthSIMLimit");
					}
				}
			} else {
				if (Log2.isLoggable(TAG, Log.DEBUG)) {
					Log2.debug(TAG,
							"start sending pending auth sim without fa param by sms");
				}
				CommandWrapper.sendAuthSimChecked(context, true, appCS.getAuthSimNumber(), false, null);
			}
			// Cleared on every path of this branch, even when the forced send was skipped at the
			// limit. The fa flag then stays true.
			appCS.setHasPendingAuthsim(false);
		} else {
			if (Log2.isLoggable(TAG, Log.DEBUG)) {
				Log2.debug(TAG, "Has NOT pending auth sim");
			}
		}
	}

	
	
	/**
	 * Sends smsc "1" when the user approved SMS, else "0". The pending flag is set on a network
	 * error and cleared on any server response.
	 */
	public void sendUserUpdateCommand(Context ctx) {
		if (Log2.isLoggable(TAG, Log.DEBUG)) {
			Log2.debug(TAG, "send UUCommand to server");
		}
		
		final Context appContext = ctx.getApplicationContext();
		boolean contactSMSApprovalValue = AppConfigStore.getInstance(appContext).isSmsApprovedByUser();
		
		ServerInterface si = new ServerInterface(appContext,false);
		WSBaseCommand uucommand = (WSBaseCommand) CommandManager.getInstance(appContext).createCommand(
				Commands.UU.toString());
		uucommand.setKeyValue(UserUpdateCommand.Keys.smsc.toString(),
				(contactSMSApprovalValue == true) ? "1" : "0");
		si.addCommand(uucommand);
		
		si.setCommandListener(new CommandListener() {
			@Override
			public void onError(Command[] commands, int errorCode) {
				// Error codes are compared with ordinals of NetworkError, so NO_ERROR never marks
				// the update pending.
				if (NetworkError.NO_ERROR.ordinal() != errorCode) {
					AppConfigStore.getInstance(appContext).setHasPendingTrackSimState(true);
				}
			}
			
			@Override
			public void onResponse(Command[] commands, String serverResp) {
				AppConfigStore.getInstance(appContext).setHasPendingTrackSimState(false);
			}
		});
		si.sendWithDefaults();
	}
	
	

	@Override
	public void onNetworkAvailable() {
		boolean hasPendingUserUpdate = AppConfigStore.getInstance(context).isHasPendingTrackSimState();
		if (Log2.isLoggable(TAG, Log.DEBUG)) {
			Log2.debug(TAG, "hasPendingTrackSimState = " + hasPendingUserUpdate);
		}
		if (hasPendingUserUpdate) {
			// Checked again before sending. If still not connected, the pending flag stays set for
			// the next callback.
			boolean isNetWorkConnected = ActivationManager.isNetworkAvailable(context);
			if (Log2.isLoggable(TAG, Log.DEBUG)) {
				Log2.debug(TAG, "isNetworkConnected = " + isNetWorkConnected);
			}
			
			if(isNetWorkConnected) {
				sendUserUpdateCommand(context);
			}
		} 
	}

	@Override
	public void onNetworkLost() {
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPrefs, String key) {
		if ("sms_approved_by_user".equals(key)) {
			if (Log2.isLoggable(TAG, Log.DEBUG)) {
				Log2.debug(TAG, "SMS_APPROVED_BY_USER changed");
			}
			// Flag set when sms approval is changed by the server; reset to false and do NOT send UUCommand
			if(AppConfigStore.getInstance(context).isTrackActivatedChangedFromServer()) {
				if (Log2.isLoggable(TAG, Log.DEBUG)) {
					Log2.debug(TAG, "Changing made by server, do NOT send UUCommand");
				}
				AppConfigStore.getInstance(context).setTrackActivatedChangedFromServer(false);
			} else {
				sendPendingTrackSimState();
			}
			// Runs both for server-made and user-made approval changes.
			sendPendingAuthSim();
		}
	}
}
