/*
 * Detects an app upgrade by comparing the version code in StateManager with the installed one, and
 * on a change refreshes device admin state, clears old contact backup hashes, checks branding and
 * encryption keys, and then either resets the client or sends post-upgrade commands to the server.
 * getInstance or initialize must run first, because they fill the static appContext and
 * configManager that most other static methods read, even those that take their own context. On an
 * upgrade, control passes from init to checkBrandingAndUpgrade, then to checkServerAndDisconnect
 * (which may queue a framework reset or send SQ, UU and UPGRADE commands), then to postUpgrade.
 */
package com.ixsarix.dataStorage;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PersistableBundle;
import android.text.TextUtils;
import android.util.Log;

import com.alvavo.csp.CSPUtility;
import com.alvavo.policy.PolicyManager;
import com.zenrivio.android.collect.TaskExecutor;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.android.framework.FrameworkManager;
import com.zenrivio.command.Command;
import com.zenrivio.command.CommandManager;
import com.zenrivio.commands.Commands;
import com.zenrivio.dynamicbranding.BrandingController;
import com.zenrivio.dynamicbranding.DynamicBrandingConfig;
import com.zenrivio.messaging.MessagingService;
import com.zenrivio.messaging.MessagingServiceImpl;
import com.zenrivio.registration.storage.RegPolicyManager;
import com.zenrivio.utils.JobSchedulerHelper;
import com.zenrivio.utils.PINUtils;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.OemBrandingStore;
import com.zenrivio.wsstorage.StateManager;
import com.zenrivio.wsstorage.BackupHashStore;
import com.ixsarix.backup.DataTypes;
import com.ixsarix.commands.StateQueryCommand;
import com.ixsarix.commands.UpgradeCommand;
import com.ixsarix.commands.UserUpdateCommand;
import com.ixsarix.core.services.SchedulerJobService;
import com.ixsarix.core.services.SchedulerService;
import com.ixsarix.core.services.WSCommandJobService;
import com.ixsarix.core.services.WSCommandService;
import com.ixsarix.managers.BrandingManager;
import com.ixsarix.managers.RequestManager;
import com.ixsarix.managers.DeviceManager;
import com.ixsarix.managers.ServerResponseListener;
import com.ixsarix.notification.EventBasedNotification;
import com.ixsarix.taskScheduler.ScheduledTask;
import com.ixsarix.taskScheduler.SecurityQuestionUserTipSchedulerTask;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.SettingsBroadcaster;
import com.ixsarix.utils.QuaveVexIntents;
import com.ixsarix.utils.QuaveVexJob;

import java.util.HashSet;
import java.util.Set;

/**
 * Singleton whose work is done in static methods; the instance itself only offers getSettingValue
 * and isManageSpaceAllowed, which read the shared static configManager.
 */
public class WSConfigManager {
    
    /**
     * Stays null until getInstance finishes its setup; it is set back to null when that setup
     * throws, so the next call tries again.
     */
    private static WSConfigManager instance = null;
    /**
     * Several static methods reassign this from ConfigManager.getInstance with their own context,
     * so it holds whichever manager was fetched last.
     */
    private static ConfigManager configManager = null;
    /**
     * Application context saved by getInstance or initialize; init, checkICBSServer2,
     * disconnectClient, setEnrollmentData and handleNewRequest read it instead of a parameter.
     */
    private static Context appContext = null;
    
    /**
     * Filled on the first isRestrictedCountry call made while the legal flag is on, then kept for
     * the rest of the process.
     */
    private static Set<String> restrictedCountries = null;

    private WSConfigManager() {
        
    }
    
    /**
     * Synchronized so only one thread runs the first-time setup. appContext is assigned before
     * init because init reads it. If any step throws, the error is logged, instance goes back to
     * null and null is returned, although appContext and configManager may already be set, so
     * callers must handle a null result.
     */
    public static synchronized WSConfigManager getInstance(Context context){	    
        try {
        	if (instance == null) {
        		instance = new WSConfigManager();   
        		appContext = context.getApplicationContext();
                configManager = ConfigManager.getInstance(context); 
                checkBrandingImages(context);
                init((Intent)null);
        	}  
        	
        } catch (Exception e) {
        	Log2.error("WSConfigManager", "exception ",e); 
        	instance = null;
        }
        return instance;
    }
    
	/**
	 * Runs from init only when the version code has changed. The disconnect flag is cleared first,
	 * so it ends up true only when the branding check below sets it. When not activated, this
	 * skips straight to checkServerAndDisconnect and postUpgrade.
	 */
	private static void checkBrandingAndUpgrade(Context appContext, AppConfigStore appConfigStore, String strOldVersionCode, String strNewVersionCode) {

		Log2.debug("WSConfigManager", "Inside checkBrandingAndUpgrade");
		appConfigStore.setDisconnectClient(false);
		configManager = ConfigManager
				.getInstance(appContext);

		if (appConfigStore.isActivated()) {
			Log2.debug("WSConfigManager","Inside checkBrandingAndUpgrade, isActivated");
			CommonPhoneUtils.refreshPhoneState(WSConfigManager.appContext);
			// The security question tip is scheduled only when the feature is enabled, no
			// questions are stored and SecurityQuestionUserTipSchedulerTask reports it is still
			// within its limit.
			if (configManager
					.getBooleanConfig(ConfigManager.Configuration.SECURITY_QUESTION_ENABLED)
					&& TextUtils.isEmpty(appConfigStore.getSecurityQuestions())) {
				if (SecurityQuestionUserTipSchedulerTask.isWithinLimit(WSConfigManager.appContext)) {
					try {
						Intent intent = QuaveVexIntents.SECURITY_QUESTION_USER_TIP_SCHEDULER.createIntent(WSConfigManager.appContext);
						intent.putExtra(
								"sq.user.tip.scheduler.launch",
								"on.upgrade");
						// startService can throw IllegalStateException when the app may not start
						// a background service. On Android O and later the catch schedules a job
						// carrying the same launch extra instead. On older versions the exception
						// is dropped and no tip is scheduled.
						WSConfigManager.appContext.startService(intent);
					} catch (IllegalStateException e) {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            PersistableBundle bundle = new PersistableBundle();
                            bundle.putString("sq.user.tip.scheduler.launch", "on.upgrade");
                            JobSchedulerHelper.schedule(WSConfigManager.appContext, SchedulerJobService.class, QuaveVexJob.SECURITY_QUESTION_USER_TIP_SCHEDULER.getId(), 1L, bundle);
                        }
					}
				}
			}
	        BrandingController brandingCtrl = new DynamicBrandingConfig(WSConfigManager.appContext);
	        String strExisting = brandingCtrl.getBrandingId();
	        String oemBrandingId = OemBrandingStore.getOemBrandingId(WSConfigManager.appContext);
	        if (Log2.isLoggable("WSConfigManager", Log.DEBUG))
	            Log2.debug("WSConfigManager", "existingBrandingID = " + strExisting  + " , oemBrandingId = " + oemBrandingId);
	        // Clears the stored test branding id. strExisting still holds the old value, so the
	        // check below still sees it.
	        if (TextUtils.equals(strExisting, "0_MMS_DIRECT_TEST")) {
	            brandingCtrl.setBrandingId(null);
	            
	        }	        
	        
	        // Example: existing id is the test id and oemBrandingId is "X", so only the disconnect
	        // flag is set and checkServerAndDisconnect and postUpgrade are skipped. Existing id is
	        // the test id but oemBrandingId is empty, so the normal upgrade path runs.
	        if (TextUtils.equals(strExisting, "0_MMS_DIRECT_TEST")
	        		&& !TextUtils.isEmpty(oemBrandingId)) {
                    Log2.debug("WSConfigManager", "Disconnect client.");
                    appConfigStore.setDisconnectClient(true);
	        } else {
	        	Log2.debug("WSConfigManager", "No disconnection required");	
	        	checkServerAndDisconnect(WSConfigManager.appContext, strOldVersionCode, strNewVersionCode);
	        	postUpgrade(WSConfigManager.appContext, strOldVersionCode, strNewVersionCode);
	        }
        } else {
        	checkServerAndDisconnect(WSConfigManager.appContext, strOldVersionCode, strNewVersionCode);
        	postUpgrade(WSConfigManager.appContext, strOldVersionCode, strNewVersionCode);
        }
        
    }    

	/**
	 * Upgrade commands are sent only when checkICBSServer2 returns false and the old version code
	 * is non-empty. Example: old code "" on a fresh install means nothing is sent. The appContext
	 * parameter hides the static field inside this method.
	 */
	public static void checkServerAndDisconnect(Context appContext, String oldVersionCode, String newVersionCode) {
		boolean isServerTargetBuild = checkICBSServer2(oldVersionCode,
				newVersionCode);
		if (!isServerTargetBuild) {
			if (oldVersionCode.length() > 0) { // not fresh install
				sendCommandsAfterUpgrade(appContext);
			}
		}
	}

	/**
	 * Works out the install state, then runs the upgrade steps when the stored and installed
	 * version codes differ. It reads the static appContext, so that field must be set before the
	 * call.
	 */
	private static void init(Intent intent) {
		Log2.debug("WSConfigManager", "WSConfigManager.init()");
		StateManager stateManager = StateManager.getInstance(appContext);

		String oldVersionCode = stateManager.getVersionCode();
		String newVersionCode = CommonPhoneUtils.getVersionCode(appContext);
		if (Log2.isLoggable("WSConfigManager", Log.DEBUG)) {
			Log2.debug("WSConfigManager", "Old Version Code is " + oldVersionCode);
			Log2.debug("WSConfigManager", "New Version Code is " + newVersionCode);
		}
		// A fresh install means no install state and no stored version code. The
		// registration-resume flag is considered only when that is not the case.
		if (TextUtils.isEmpty(stateManager.getInstallState())
				&& TextUtils.isEmpty(oldVersionCode)) {
			stateManager.setFreshInstall(true);
		} else if (stateManager.isRegistrationPending()) {
			StateManager.getInstance(appContext).setRegistrationResumeRequired(true);
		}

		// The upgrade steps only run for an empty or numeric old version code
		boolean isValidVersionCode;
		// Example: "310001" parses, so the code is valid; "3.1" throws NumberFormatException, so
		// it stays invalid and the upgrade block is skipped; null or "" counts as valid.
		if (oldVersionCode != null && oldVersionCode.length() != 0) {
			isValidVersionCode = false;
			try {
				Integer.parseInt(oldVersionCode);
				isValidVersionCode = true;
			} catch (NumberFormatException nfe) {
			}
		} else {
			isValidVersionCode = true;
		}

		AppConfigStore appConfigStore = AppConfigStore.getInstance(appContext);
		// Example: old "14" and new "15" with a numeric old code enters the upgrade block; equal
		// codes skip it entirely.
		if (!oldVersionCode.equals(newVersionCode) && isValidVersionCode) {
			if (CommonPhoneUtils.getSDKVersion(appContext) >= 8) {
				DeviceManager dm = DeviceManager.getInstance(appContext);
				if (dm.isAdminActive()) {
					dm.refreshAdminState();
				}
			}

            // Copies the device admin state into CommonPhoneUtils, but only when admin is active;
            // an inactive admin leaves that setting untouched.
            if (DeviceManager.getInstance(appContext).isAdminActive()) {
                CommonPhoneUtils.setDeviceAdminEnabled(appContext.getApplicationContext(), true);
            }

			// The legacy flag is cleared only when upgrading from exactly "13".
			if (oldVersionCode.equals("13")) {
				appConfigStore.setLegacyFlag(false);
			}

			// Remove stored contacts when upgrading from older versions
			try {
				// Example: old "14" on an SDK above 4 clears the contacts hashes. Old "" throws
				// NumberFormatException, which the empty catch swallows, so the step is skipped.
				if (Integer.parseInt(oldVersionCode) < 15
						&& CommonPhoneUtils.getSDKVersion(appContext) > 4) {
					BackupHashStore.getInstance(appContext).clear(DataTypes.CONTACTS.mnType);
				}
			} catch (Exception e) {

			}
			checkBrandingAndUpgrade(appContext, appConfigStore, oldVersionCode, newVersionCode);
			// Still not activated after the branding step and silent activation is on, so the
			// client update state is marked for later handling.
			if (!appConfigStore.isActivated() && ConfigManager.getInstance(appContext).isSilentActivationEnabled()) {
				Log2.debug("WSConfigManager", "Set CLU update State");
				appConfigStore.setCLUUpdateState(true);
			}
		}
	}
	
	
	/**
	 * True only for a non-null string with at least one character.
	 */
	private static boolean isNonEmpty(String str) {
		if (str != null && !str.equalsIgnoreCase("") && str.length() > 0)
			return true;
		return false;
	}

	/**
	 * Returns true in two cases. First, activated and the base and server keys are not both
	 * non-empty and equal. Second, not activated, old code at most 310001, keys equal, and silent
	 * activation enabled. The disconnect cases queue a reset and return false. Any exception, or
	 * an empty old code, also gives false.
	 */
	private static boolean checkICBSServer2(String strOldVCode, String strNewVCode) {
		Log2.debug("WSConfigManager", "Inside checkICBSServer()");
		boolean ret = false;
		try {

			String strBaseKey = ConfigManager.getInstance(appContext)
					.getConfig(ConfigManager.Configuration.ENC_BASE_KEY).getValue();
			String strEncKeyFromServer = ConfigManager.getInstance(appContext)
					.getConfig(ConfigManager.Configuration.ENC_KEY).getValue();
			if (isNonEmpty(strOldVCode)) {
				// The store is refreshed before the activation flag is read.
				AppConfigStore.getInstance(appContext).refreshConfig();
				if (AppConfigStore.getInstance(appContext).isActivated()) {
					Log2.debug("WSConfigManager", "is activated");
					// Identical base and server keys mean the client gets disconnected
					if (!TextUtils.isEmpty(strBaseKey)
							&& !TextUtils.isEmpty(strEncKeyFromServer)
							&& strBaseKey.equals(strEncKeyFromServer)) {
						Log2.debug("WSConfigManager", "is activated - but disconnecting");
						disconnectClient();
					} else {
						ret = true;
					}
				} else {
					Log2.debug("WSConfigManager", "is not activated");
					if (Log2.isLoggable("WSConfigManager", Log.DEBUG)) {
						Log2.debug("WSConfigManager",
								"checking conditions to decide on disconnect - strOldVCode "
										+ strOldVCode
										+ " VERSION_CODE_3_1 310001baseKey " + strBaseKey
										+ " encKeyFromServer "
										+ strEncKeyFromServer);
					}
					// Example: old "300000" with base and server keys both "k": silent activation
					// off means disconnect and return false; silent activation on means return
					// true. Old "310002" does nothing and returns false. A non-numeric old code
					// throws here and lands in the RuntimeException handler.
					if (!TextUtils.isEmpty(strOldVCode)
							&& (Integer.parseInt(strOldVCode) <= 310001)
							&& !TextUtils.isEmpty(strBaseKey)
							&& !TextUtils.isEmpty(strEncKeyFromServer)
							&& strBaseKey.equals(strEncKeyFromServer)) {
						if (ConfigManager.getInstance(appContext).isSilentActivationEnabled()) {
							Log2.debug("WSConfigManager",
									"checkICBSServer: don't clear in case of silent activation");
							ret = true;
						} else {
							Log2.debug("WSConfigManager", "is not activated - going to disconnect");
							disconnectClient();
						}
					}
				}
			}
		} catch (RuntimeException e) {
			if (Log2.isLoggable("WSConfigManager", Log.DEBUG)) {
				Log2.debug(
						"WSConfigManager", "Exception at run-time: " + e);
			}
		} catch (Exception e) {
			Log2.debug("WSConfigManager", "Cannot retrieve encryption key");

		}
		if (Log2.isLoggable("WSConfigManager", Log.DEBUG)) {
			Log2.debug("WSConfigManager", "checkICBSServer ret:" + ret);
		}
		return ret;
	}



    /**
     * Unlike getInstance, this always replaces the instance and reruns init, and it is not
     * synchronized. appContext is set before init because init depends on it, and branding images
     * are checked after init. Exceptions are discarded without logging.
     */
    public static void initialize(Context appContext) {
        try {
            instance = new WSConfigManager();       
            configManager = ConfigManager.getInstance(appContext);
            WSConfigManager.appContext = appContext.getApplicationContext(); 
            init((Intent)null);
            checkBrandingImages(appContext);
        } catch (Exception e) {
        }

    }
    
    
    /**
     * The new version code is stored, and settings are broadcast, on every path that reaches here,
     * before the account, legal restriction and notification steps. AppConfigStore is taken from
     * the static appContext, while the other calls use the parameter.
     */
    public static void postUpgrade(final Context appContext, String strOldVCode, String strNewVCode){
        AppConfigStore appConfigStore = AppConfigStore.getInstance(WSConfigManager.appContext);

		// Broadcast all settings
        SettingsBroadcaster.broadcastSettings(appContext);    

		// Setting New Version.
		appConfigStore.setVersionCode(strNewVCode);

		// The account is recorded only for an activated client that has an account.
		if (appConfigStore.isActivated()) {
			if (CommonPhoneUtils.hasAccount(appContext)) {
				String account = CommonPhoneUtils.getAccount(appContext);
				appConfigStore.addAccount(account);
			}
		}	
	     
		// Check for legal compliance
		if (isRestrictedCountry(appContext)) {
            appConfigStore.applyLegalRestriction();
		}
		 
		EventBasedNotification.onAppUpgrade(appContext);
    }

    
    /**
     * Returns false without reading the MCC when the legal requirement flag is off. Otherwise it
     * is true only when the string from CommonPhoneUtils.getMCC exactly matches an entry; a null
     * or unlisted value gives false. Example: getMCC returning "274" gives true.
     */
    public static boolean isRestrictedCountry(Context appContext) {
       configManager = ConfigManager.getInstance(appContext);
        boolean bRestrictedCountry = false; 
    	
        if (configManager.getBooleanConfig(ConfigManager.Configuration.LEGAL_REQUIREMENT_FLAG)) {
            if (restrictedCountries == null) {
                restrictedCountries = new HashSet<String>();

                restrictedCountries.add("274");
                restrictedCountries.add("244");
                restrictedCountries.add("272");
                restrictedCountries.add("238");
                restrictedCountries.add("204");
                restrictedCountries.add("270");
                restrictedCountries.add("268");
                restrictedCountries.add("647");
                restrictedCountries.add("288");
                restrictedCountries.add("290");
                restrictedCountries.add("362");
                restrictedCountries.add("363");
                restrictedCountries.add("234");
                restrictedCountries.add("208");
                restrictedCountries.add("742");
                restrictedCountries.add("547");
                restrictedCountries.add("340");
                restrictedCountries.add("340");
                restrictedCountries.add("546");
                restrictedCountries.add("647");
                restrictedCountries.add("308");
                restrictedCountries.add("543");
                restrictedCountries.add("202");
                restrictedCountries.add("230");
                restrictedCountries.add("246");
                restrictedCountries.add("278");
                restrictedCountries.add("293");
                restrictedCountries.add("284");
                restrictedCountries.add("242");
                restrictedCountries.add("240");
                restrictedCountries.add("235");
                restrictedCountries.add("262");
                restrictedCountries.add("206");
                restrictedCountries.add("232");
                restrictedCountries.add("214");
                restrictedCountries.add("222");
                restrictedCountries.add("295");
                restrictedCountries.add("248");
                restrictedCountries.add("247");
                restrictedCountries.add("216");
                restrictedCountries.add("260");
                restrictedCountries.add("231");
                restrictedCountries.add("226");
                restrictedCountries.add("228");
                restrictedCountries.add("505");
                restrictedCountries.add("219");
                restrictedCountries.add("655");
                restrictedCountries.add("276");
            }
            String strMCC = CommonPhoneUtils.getMCC(appContext);
            bRestrictedCountry = restrictedCountries.contains(strMCC);

            if (Log2.isLoggable("WSConfigManager", Log.DEBUG))
                Log2.debug("WSConfigManager", "Is country in restricted list " + bRestrictedCountry);
        }

        return bRestrictedCountry;

    }
    
    
    /**
     * The reset is posted to TaskExecutor, so it runs later and not on the caller's stack;
     * checkICBSServer2 returns before the reset has happened.
     */
    private static void disconnectClient() {
                TaskExecutor.post(new Runnable() {
                	@Override
                	public void run() {                		
                			FrameworkManager.getInstance(appContext).reset();
                	}}
           	 );
    }
    
    /**
     * Does nothing for a client that is not activated. Otherwise it starts the service, registers
     * for messaging if needed, may send SQ, then sends UU with a new PIN and UPGRADE, clears the
     * fresh-install flag and schedules the client update. Each command has its own RequestManager,
     * and replies are handled in the listeners.
     */
    public static void sendCommandsAfterUpgrade(Context context){
    	final AppConfigStore appConfigStore = AppConfigStore.getInstance(context);
    	configManager = ConfigManager.getInstance(context);
    	
        if (AppConfigStore.getInstance(context).isActivated()) {
                CommonPhoneUtils.startWSService(context);
                final MessagingService messagingService = new MessagingServiceImpl(context);
                // Registration runs in the background only when messaging is enabled and there is
                // no registration id; a failure is logged as a warning and not retried here.
                if (messagingService.isEnabled() && messagingService.getRegistrationId() == null) {
                    TaskExecutor.execute(
                    		new Runnable(){
                        		public void run(){
                        			try {
                        				messagingService.register();
                        			} catch (Exception ignore) {
                        				Log2.warn("WSConfigManager", "sendCommandsAfterUpgrade()", ignore);
                        			}
                        	}});
                }
                
          	  // Both pending flags are set before SQ is sent. The state-query flag is cleared only
          	  // when the reply's first command is a StateQueryCommand, after it runs; the re-auth
          	  // flag is left set here.
          	  if (ConfigManager.getInstance(appContext).isMLSEnabled()) {               		  
              	  	RegPolicyManager.getInstance(appContext).setStateQueryPending(true);
              	  	StateManager.getInstance(appContext).setReAuthCheckPending(true);
                	StateQueryCommand sq = (StateQueryCommand) CommandManager
      				.getInstance(appContext).createCommand(
      						Commands.SQ.toString());                          					 					
      					// Each key is the enum name in lowercase with value "1".
      					sq.setKeyValue(StateQueryCommand.Keys.rpk.toString().toLowerCase(), "1"); 
      					
                     sq.setKeyValue(StateQueryCommand.Keys.gs.toString().toLowerCase(), "1"); 
                     RequestManager sqCmdSender = new RequestManager(
       					context, null, new ServerResponseListener() {
       						@Override
                               public boolean executeAfterServerResponds(Context context,
                                       String replyString, Command[] replyCmds) {
                                   if (Log2.isLoggable("WSConfigManager", Log.DEBUG)) {
                                       Log2.debug("WSConfigManager", "MLS, SQ command: Server reply: "
                                       + replyString);
                                   }
                                   // Only the first reply command is looked at, after checks for a
                                   // null array, an empty array and a null first element.
                                   if(replyCmds != null && replyCmds.length > 0 && replyCmds[0] != null) {
                                       Command sqCmd = replyCmds[0];
                                       if(sqCmd instanceof StateQueryCommand){
                                          ((StateQueryCommand) sqCmd).execute();
                                          RegPolicyManager.getInstance(appContext).setStateQueryPending(false);                                               
                                       }
                                   }
                                   return true;
                               }

       					});
                       
                     Log2.debug("WSConfigManager", "MLS, Sending SQ command after upgrade");
                     // sending the command
                     sqCmdSender.sendCommand(sq, false);
                }

                UserUpdateCommand uu = (UserUpdateCommand) CommandManager
                        .getInstance(context).createCommand(
                        		Commands.UU.toString());

                // create and send the user_update command
                final String pin = PINUtils.generatePin();
                uu.setKeyValue(UserUpdateCommand.Keys.mp.toString(), pin);

                // The activated flag is static, so it applies to every UserUpdateCommand, not just
                // this one.
                UserUpdateCommand.activated = appConfigStore.isActivated();
                PolicyManager policyManager = PolicyManager.getInstance(appContext);
                // The value from initDefaults is added as the CSP client id only when it is
                // non-empty.
                String strCspClientId = policyManager.initDefaults();
                if (!TextUtils.isEmpty(strCspClientId)) {
                    Log2.info("WSConfigManager", "Sending CSP client ID in UU command: " + strCspClientId);
                	uu.setKeyValue(UserUpdateCommand.Keys.csp_id.toString(), strCspClientId);
                }
                
                // Enrollment data is set only while StateManager reports it as not yet set.
                if (!StateManager.getInstance(appContext).isEnrollmentDataSet()) {
	                    setEnrollmentData();
                }
                
                RequestManager uuCmdSender = new RequestManager(
                        context, null, new ServerResponseListener() {
                            @Override
                            public boolean executeAfterServerResponds(Context context,
                                    String replyString, Command[] replyCmds) {
                                if (Log2.isLoggable("WSConfigManager", Log.DEBUG)) {
                                    Log2.debug("WSConfigManager", "User update command: Server reply: "
                                    + replyString);
                                }
                                if (!TextUtils.isEmpty(replyString)) {
                                    if (Log2.isLoggable("WSConfigManager", Log.DEBUG)) {
                                        Log2.debug("WSConfigManager", "User update command: Server reply: "
                                        + replyString);
                                    }

                                    // storing the locally generated pin
                                    appConfigStore.setMasterPin(pin);
                                }
                                return true;
                            }
                        });

                // sending the command
                uuCmdSender.sendCommand(uu, false);

                if (configManager
                        .getBooleanConfig(ConfigManager.Configuration.FORCE_PHONE)) {
                    Log2.debug("WSConfigManager", "is forced phone");
                }

                UpgradeCommand c = (UpgradeCommand) CommandManager
                        .getInstance(context).createCommand(
                        		Commands.UPGRADE.toString());
                // Like UserUpdateCommand.activated, this static flag is shared by every
                // UpgradeCommand.
                UpgradeCommand.activated = appConfigStore.isActivated();

                RequestManager upgradeCmdSender = new RequestManager(
                        context, null, new ServerResponseListener() {
                            @Override
                            public boolean executeAfterServerResponds(Context context,
                                    String replyString, Command[] replyCmds) {
                                if (Log2.isLoggable("WSConfigManager", Log.DEBUG)) {
                                    Log2.debug("WSConfigManager", "Upgrade command: Server reply: "
                                    + replyString);
                                }	                                    
                                
                                // Only the first reply command runs, and only when it is an
                                // UpgradeCommand.
                                if(replyCmds != null && replyCmds.length > 0 && replyCmds[0] != null) {
                                    Command command = replyCmds[0];
                                    if (command instanceof UpgradeCommand){
                                    	((UpgradeCommand)command).execute();
                                    }
                                }
                                return true;
                            }
                        });
                Log2.debug("WSConfigManager", "Sending Upgrade command");

                upgradeCmdSender.sendCommand(c, false);
            	
          	  // The fresh-install flag is cleared once the commands are handed off, whatever the
          	  // server replies.
          	  StateManager.getInstance(appContext).setFreshInstall(false);
          	  
          	  // Schedule the client update task after upgrade
          	 Log2.debug("WSConfigManager", "Sending CLU command");
          	 // On Android O and later a job is scheduled with 30L. Earlier versions schedule an
          	 // intent with the absolute trigger time System.currentTimeMillis() plus 30.
          	 if (configManager.getBooleanConfig(ConfigManager.Configuration.CLU_ENABLED)) {
	        	 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
	                 ScheduledTask.scheduleTask(context, QuaveVexJob.CLIENT_UPDATE_TASK.getId(), SchedulerJobService.class, 30L, true);
	             } else {
	                 Intent cluPollIntent = QuaveVexIntents.CLIENT_UPDATE_TASK.createIntent(appContext);
	                 ScheduledTask.scheduleIntentTask(appContext, cluPollIntent, SchedulerService.class, 1, 30L + System.currentTimeMillis(), true);
	             }
          	  }
                         
          	  // Set even when client update is disabled and nothing was scheduled.
          	  appConfigStore.setCLUUpdateState(true);    		          		
            
        }
    }

    
    /**
     * CDC is initialized only when the drawer flag is on. Both calls use the static appContext.
     */
    private static void setEnrollmentData() {	
    	Log2.info("WSConfigManager", "Calling setEnrollmentData.");
    	CSPUtility.invokeSetEnrollmentData(appContext);
    	boolean cdcEnrollmentStatus = ConfigManager.getInstance(appContext).getBooleanConfig(ConfigManager.Configuration.IS_CDC_DRAWER_ENABLED);
    	Log2.info("WSConfigManager", "For CDCInitialize: Is the drawer enabled? " + cdcEnrollmentStatus);
    	if (cdcEnrollmentStatus) {
    		CSPUtility.invokeCDCInitialize(appContext);    		
    	}
    }
    
    
    
    /**
     * The DC command is created from the static appContext, queued on WSCommandService, and the
     * service is started with a count of 1. If startService throws IllegalStateException on
     * Android O or later, the command is queued on WSCommandJobService and a job with the same
     * count is scheduled; on older versions the exception is dropped.
     */
    public static void handleNewRequest(Context context) {
        Command dc = CommandManager.getInstance(appContext)
                .createCommand(Commands.DC.toString());
        try {
            WSCommandService.addCommandToExecute(dc);
            //Start the service to handle the command
            context.startService(
                    QuaveVexIntents.HANDLE_NEW_REQ.createIntent(context)
                            .putExtra(QuaveVexIntents.HANDLE_NEW_REQ_EXTRA_NUM.toString(), 1)
            );
        } catch (IllegalStateException e) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                WSCommandJobService.addCommandToExecute(dc);
                PersistableBundle bundle = new PersistableBundle();
                bundle.putInt(QuaveVexIntents.HANDLE_NEW_REQ_EXTRA_NUM.toString(), 1);
                JobSchedulerHelper.schedule(context, WSCommandJobService.class, QuaveVexJob.HANDLE_NEW_REQ.getId(), 1L, bundle);
            }
        }
    }
    
    /**
     * Branding files are saved only when they are missing, so repeated calls leave existing files
     * alone.
     */
    private static void checkBrandingImages(Context appContext) {
        Log2.debug("WSConfigManager", "Checking branding images");
        if (!BrandingManager.brandingFilesExist(appContext)) {
            BrandingManager.saveBrandingFiles(appContext);
        }
    }
    
    /**
     * Reads from the static configManager, so the result depends on which context last assigned
     * it.
     */
    public String getSettingValue() {
    	String setting = null; 
 	   	setting = configManager.getSettingValue();
 	   	return setting;
    }
    
    /**
     * Reads the manage-space flag through the same shared static configManager.
     */
    public boolean isManageSpaceAllowed() {
    	return (configManager.getBooleanConfig(ConfigManager.Configuration.ALLOW_MANAGE_SPACE));
    }

    /** Whether the user may be shown that the device is being located (the setting "ShowTrackingToast", on by default). */
    public static boolean shouldShowTrackingToast(Context context) {
        return AppConfigStore.getInstance(context).getBooleanPref("ShowTrackingToast", true);
    }
}
