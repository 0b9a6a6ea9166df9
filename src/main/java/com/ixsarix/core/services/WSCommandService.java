package com.ixsarix.core.services;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.zenrivio.android.collect.TaskExecutor;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.android.diagnostics.TraceableRunnable;
import com.zenrivio.command.Command;
import com.zenrivio.command.CommandFormatter;
import com.zenrivio.commandService.CommandServiceBase;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.activation.ActivationManager;
import com.ixsarix.commands.LocationCommand;
import com.ixsarix.commands.WSBaseCommand;
import com.ixsarix.core.CallbackListener;
import com.ixsarix.core.HeartBeatTask;
import com.ixsarix.core.SubscriptionCheckTask;
import com.ixsarix.core.UserUpdateTask;
import com.ixsarix.dataStorage.AppConfigStore;
import com.ixsarix.dataStorage.WSConfigManager;
import com.ixsarix.utils.Constants;
import com.ixsarix.utils.MessageUtils;
import com.ixsarix.utils.QuaveVexIntents;

public class WSCommandService extends CommandServiceBase 
implements CallbackListener{
	private static String logTag = "CommandService";
	
    /**
     * Same dispatch as the job-service variant, but operations are ended without job parameters.
     * Null entries are skipped by the instanceof test.
     */
    public void runCommands(final Command[] commands){
        for (Command cmd : commands) {
	        if( cmd instanceof Command
	        		&& cmd instanceof WSBaseCommand ){
	        	final WSBaseCommand wsCommand = (WSBaseCommand)cmd;
	        	if (wsCommand != null) {
                    if (!wsCommand.shouldRunAsync()) {
                        operationStart(logTag, "runIncomingCommands");
                        wsCommand.execute();
                        operationEnded(logTag, "Command Execution");
                    } else {
                        TaskExecutor.execute(new TraceableRunnable("Command","execute") {
                            @Override
                            public void run() {
                                operationStart(logTag, "runIncomingCommands");
                                wsCommand.execute();
                                operationEnded(logTag, "Command Execution");
                            }
                        });
                    }

					if (wsCommand instanceof LocationCommand) {
						Log2.debug(logTag, "Instance of tracking.");
						TelephonyManager tm = (TelephonyManager) getApplicationContext()
								.getSystemService(Context.TELEPHONY_SERVICE);
						// The toast is limited to cases where config allows it and airplane mode
						// reads as 0. After that, either activation must ask for a notice or the
						// network must be roaming.
						if ((WSConfigManager.shouldShowTrackingToast(this))
								&& (android.provider.Settings.System.getInt(
										getContentResolver(),
										Settings.Global.AIRPLANE_MODE_ON, 0) == 0)) {
							if (ActivationManager
									.shouldNotifyTracking(getApplicationContext())
									|| (tm != null && tm.isNetworkRoaming())) {
								Log2.debug(logTag, "Showing tracking toast.");
								MessageUtils.showToastWithDuration(this,
										Constants.ToastID.USER_BEING_TRACKED,15000);
							}
						}
					}
	               }
               }
       }
    }
	
	@Override
	protected void handleRequest(Intent intent) {
        if( Log2.isLoggable( logTag, 3 ) )
        	Log2.debug(logTag, "intent = " + QuaveVexIntents.fromAction(intent.getAction()));

        switch ( QuaveVexIntents.fromAction(intent.getAction()) ) {
        case GET_LOCATION:
		    operationStart(logTag, "get location");
            Command lCommand = null;
            try {
                lCommand = CommandFormatter.parseCommand(getApplicationContext(), 
                		AppConfigStore.getInstance(this)
                		.getLocationCommandString(), "");
            } catch ( Exception e ) {
                Log2.error( logTag, "Error in parsing location command", e );
            }
            if ( lCommand != null ) {
                runCommands(new Command[] { lCommand });
            }
		    operationEnded(logTag, "Location");
        	break;
        case HANDLE_NEW_REQ:
		    operationStart(logTag, "handle new req");
            // Defaults to 1 command when the extra is absent.
            int cmds = intent.getIntExtra(
            		QuaveVexIntents.HANDLE_NEW_REQ_EXTRA_NUM.toString(), 
            		1);
            int index = 0;
            // Unfilled slots stay null when the queue runs short, and runCommands skips them.
            Command[] filtered = new Command[cmds];
            while (cmds != 0) {
                synchronized (mExecuteCommandQueue) {
                    if (!mExecuteCommandQueue.isEmpty()) {
                        Command aCommand = mExecuteCommandQueue.remove();
                        filtered[index] = aCommand;
                        ++index;

                    }
                    // Decremented whether or not a command was removed, so the loop runs exactly
                    // the requested number of times.
                    --cmds;
                }
            }
            runCommands(filtered);
		    operationEnded(logTag, "HANDLE_NEW_REQ");
        	break;
        case ACTION_USER_UPDATE:
        	// A wake lock is taken before the task starts. The task gets this service as its
        	// CallbackListener and no operationEnded follows here.
        	acquireWakeLock(getApplicationContext());
		    operationStart(logTag, "user update");
            new UserUpdateTask(AppConfigStore.getInstance(this), 
	        		getApplicationContext(), this).execute();
            break;
        case CHECK_SUBSCRIPTION: {
        	acquireWakeLock(getApplicationContext());
		    operationStart(logTag, "check sub");
			new SubscriptionCheckTask(AppConfigStore.getInstance(this), 
	        		getApplicationContext(), this).execute();
        	
			break;
		}
        case START_HEART_BEAT: {
		    operationStart(logTag, "Heart beat");
		    boolean isActivated = AppConfigStore.getInstance(this).isActivated();
		    // Legacy activation is only honoured while LEGACY_ACTIVATION_SUPPORT is on.
		    if (ConfigManager.getInstance(this).getBooleanConfig(ConfigManager.Configuration
		    		.LEGACY_ACTIVATION_SUPPORT))
	        {
		    	isActivated = (isActivated || 
		    			AppConfigStore.getInstance(this)
		    			.isLegacyActivated());
	        }
		    if ( isActivated ) {
		    	boolean forcePing = intent.getBooleanExtra("Force Heart Beat", 
		    			false);
		    	HeartBeatTask pingTask = 
		    			new HeartBeatTask(getApplicationContext());
		    	pingTask.forceHeartBeat = forcePing;
		    	pingTask.execute();
		    }
		    
		    operationEnded(logTag, "Heart beat");
		    break;
		}
        default:
            break;
        }
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

}
