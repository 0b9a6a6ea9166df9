package com.zenrivio.oobe;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;

import com.zenrivio.activation.DeferredRegistrationCheckReminder;
import com.zenrivio.activation.WelcomeActivity;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.app.GuideIntentFactory;
import com.zenrivio.android.framework.FrameworkManager;
import com.zenrivio.license.ComponentRegistrar;
import com.zenrivio.oobe.BackgroundRegistrationError.ResultCode;
import com.zenrivio.oobe.aidl.RegResult;
import com.zenrivio.oobe.aidl.RegistrationService;
import com.zenrivio.oobe.storage.OobeSettings;
import com.zenrivio.schedule.DailyTrigger;
import com.zenrivio.schedule.ScheduleManagerDelegate;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.StateManager;
import com.ixsarix.utils.EulaTracker;
import com.ixsarix.utils.QuaveVexIntents;

/**
 * Implements the backend service for OOBE. Currently it provides one method to
 * start the Activation UI through the AIDL call.
 *
 */
public final class OOBEService extends Service {
	
    /**
     * Monitor for the call flags and the UI wait. setResult and setResultAndNotify notify it to
     * release waitForUi.
     */
    private static Object stateLock = new Object();
    
    /**
     * setResult waits on this for up to one second, and onUnbind notifies it.
     */
    private static Object callLock = new Object();

    private static boolean callRunning = false;

    private static boolean waitingForUi = false;

    private static ResultCode lastResult = ResultCode.UNKNOWN;

    private static Credential pendingRegistration = null;

    private static boolean regInProgress = false;

    public RegistrationService.RegistrationStub binder = new RegistrationService.RegistrationStub() {

        @Override
        public RegResult requestRegistration(Bundle msg) {
            final OOBEService service = OOBEService.this;
            boolean dbg = Log2.isLoggable("OOBEService", Log.DEBUG);

            if (dbg)
                Log2.debug("OOBEService", "initiateRegistration called");

            // Initialize the return value to unknown
            ResultCode regResult = ResultCode.UNKNOWN;
            if (msg != null) {
                String key = msg.getString("KEY");
                // The caller's uid must match the key. On failure, or with a null bundle, the
                // result stays UNKNOWN and no state changes.
                if (OobeAuthenticator.isUidAuthorized(service, getCallingUid(), key)) {
                    // Currently we support a single call at a time.
                
                    synchronized (stateLock) {
                        // Only one call at a time. The test and the set happen under one lock, so
                        // two binder threads cannot both get through.
                        if (OOBEService.callRunning) {
                            regResult = ResultCode.ERROR_PREVIOUS_CALL_RUNNING;
                        } else if (regInProgress) {
                            regResult = ResultCode.REG_IN_PROGRESS;
                        } else {
                            callRunning = true;
                            regInProgress = true;
                        }
                    }
                    
                    if (ResultCode.UNKNOWN == regResult) {

                        // Blocks the binder thread until the framework has initialized, before any
                        // config is read.
                        FrameworkManager.getInstance(getApplicationContext())
                                .awaitInitialization();

                        ConfigManager cfg = ConfigManager.getInstance(service);
                        if (cfg != null) {

                            /* 
                             * FORCE_REGISTRATION=false: ONLY ACTIVATION; FORCE_REGISTRATION=true:	ACTIVATION AND FORCE REGISTRATION
                             */
                            boolean forceRegistration = cfg.getBooleanConfig(ConfigManager.Configuration.FORCE_REGISTRATION);
                            boolean eulaAccepted = false;
                            boolean isSilent = false;
                            boolean continueRegistration = true;

                            applyScanSettings(msg);

                            // Check if EULA is accepted
                            eulaAccepted = msg.getBoolean("EULA_ACCEPTED");

                            // An explicit IS_SILENT in the bundle overrides the stored setting.
                            if (msg.containsKey("IS_SILENT"))
                                isSilent = msg.getBoolean("IS_SILENT");
                            else
                                isSilent = OobeSettings.getInstance(OOBEService.this.getApplicationContext()).isSilent();

                            // The EULA gate applies only to devices not yet registered. Silent
                            // mode cannot show UI, so it returns an error instead.
                            if ((!eulaAccepted) && (!RegistrationUtils.isRegistered(service))) {
                                if (isSilent) {
                                    if (Log2.isLoggable("OOBEService", Log.DEBUG))
                                        Log2.debug("OOBEService", "Eula is not accepted, return error");

                                    regResult = ResultCode.ERROR_MMS_EULA_NOT_ACCEPTED;
                                    continueRegistration = false;
                                } else {
                                    // Blocks until the UI reports through setResult or
                                    // setResultAndNotify.
                                    regResult = launchActivation(service);
                                    // Continue processing only if the activation UI
                                    // completed the registration.
                                    continueRegistration = RegistrationUtils.isRegistered(service);
                                }
                            }

                            if (continueRegistration) {
                                // Store acceptance status
                                RegistrationUtils.acceptEula(service);
                                EulaTracker tracker = new EulaTracker(service);
                                tracker.scheduleEulaTask();

                                // Kept in a static field so the UI can read it through
                                // getPendingRegistration while the call runs. It may be null.
                                pendingRegistration = initiateRegistration(msg);

                                regResult = runRegistration(forceRegistration, isSilent);

                            }
                        }

                        synchronized (stateLock) {
                            OOBEService.callRunning = false;
                            OOBEService.regInProgress = false;
                        }
                    } 
                } else	{
					Log2.debug("OOBEService", "Verification failed.");
				}
            }

            // With a null bundle or a failed key check, UNKNOWN is returned.
            RegResult res = new RegResult();
            res.setCode(regResult.getCode());
            res.setMessage(regResult.getMessage());

            if (Log2.isLoggable("OOBEService", Log.DEBUG))
                Log2.debug("OOBEService", "OOBE returns " + res.getCode());

            return res;
        }
    };

    private ResultCode runRegistration(boolean forceRegistration, boolean isSilent) {
        ResultCode regResult = ResultCode.UNKNOWN;

        // With forced registration: no credential and silent gives invalid data, and no credential
        // and not silent shows the UI. A non-silent credential lacking both an activation code and
        // a serial key also shows the UI. Everything else registers in the background. Without
        // forcing, light activation runs.
        if (forceRegistration) {
            if (pendingRegistration == null) {
                if (isSilent) // No credentials and silent flag is on. return invalid credentials
                    regResult = ResultCode.ERROR_INVALID_DATA;
                else // No credentials and the silent flag is off. Display REGISTRATION screens
                    regResult = showRegistrationUi(this);
            } else if (!isSilent && TextUtils.isEmpty(pendingRegistration
                    .getActivationCode()) && TextUtils.isEmpty(pendingRegistration.getSerialKey())) {
                // Silent flag is off and neither activation code nor serial key is given.
                // Show registration screen
                regResult = showRegistrationUi(this);
            } else {
                if (Log2.isLoggable("OOBEService", Log.DEBUG))
                    Log2.debug("OOBEService", "is silent registration, do background registration now");

                // Registration is silent silently
                regResult = registerInBackground(pendingRegistration);
            }
        } else { // Light/Light+ activation
            regResult = checkAndActivate();
        }

        return regResult;
    }

    private Credential initiateRegistration(Bundle msg) {
        String activationCode = msg.getString("ACTIVATION_CODE");
        String serialKey = msg.getString("SERIAL_KEY");

        String email = msg.getString("EMAIL");
        String passwd = msg.getString("PASSWORD");
        String phoneNumber = msg.getString("MSISDN");
        String emailToken = msg.getString("PIN");

        // A credential needs an email and a PIN, plus at least one of password, activation code or
        // serial key. Otherwise null is returned, which runRegistration handles by the silent
        // flag.
        if (TextUtils.isEmpty(email) || TextUtils.isEmpty(emailToken)) {
            return null;
        }

        if (TextUtils.isEmpty(passwd) && TextUtils.isEmpty(activationCode) && TextUtils.isEmpty(serialKey)) {
            return null;
        }

        return new Credential(email, passwd, phoneNumber, emailToken, activationCode, serialKey);
    }

    private void scheduleDeferredCheck(Context context) {
        ConfigManager config = ConfigManager.getInstance(context);

        boolean dbg = Log2.isLoggable("OOBEService", Log.DEBUG);

        if (dbg) {
            Log2.debug("OOBEService", "new LicenseManagerDelegate(activity).getSubscriptionType(): " + (new ComponentRegistrar(context)).getSubscriptionType());
        }

        long expireTime = System.currentTimeMillis();

        long eternalTime = Long.MAX_VALUE - expireTime;
        int eternalDays = (int) (eternalTime / (DateUtils.DAY_IN_MILLIS));

        config.updateSubscription(5, eternalDays, Long.MAX_VALUE, expireTime, true);

        int days = config.getIntegerConfig(ConfigManager.Configuration.DEFERRED_REGISTRATION_EXPIRE_DAY);
		// A value of zero or below schedules no deferred check.
		if (days > 0) {
			// Schedule the deferred registration check
			DailyTrigger trigger = new DailyTrigger(days, 0L);
			ScheduleManagerDelegate delegate = new ScheduleManagerDelegate(
					context);
			delegate.set2("mfe.schedule.deferred.registration.check", trigger,
					new DeferredRegistrationCheckReminder());
			if (Log2.isLoggable("OOBEService", Log.DEBUG))
				Log2.debug("OOBEService", "schedule: " + trigger);
		}

        if (Log2.isLoggable("OOBEService", Log.DEBUG)) Log2.debug("OOBEService", "days: " + days);
    }

    /**
     * Sets the result code from the UI and unblocks the blocked call from the
     * thread.
     *
     * @param result
     */
    public static void setResult(ResultCode result) {
        // Wakes waitForUi, then blocks the caller for up to 1000 ms on callLock. onUnbind ends the
        // wait early.
        synchronized(stateLock) {
            OOBEService.lastResult = result;
            waitingForUi = false;
            stateLock.notifyAll();
        }
        
        synchronized (callLock) {
                    try {
                        callLock.wait(1000);
                    } catch (InterruptedException ex) {
                        // known and ignored
                    }
        }
    }

    /**
     * Can be called from the UI to indicate if registration is still pending
     * @param state
     */
    public static void setRegInProgress(boolean state) {
    	// While this is true, new requests return REG_IN_PROGRESS.
    	synchronized(stateLock) {
    		regInProgress = state;
    	} 
    }
    
    /**
     * @return true while a registration call is running
     */
    public static boolean isCallRunning() {
        synchronized(stateLock) {
            return callRunning;
        }
    }

    private ResultCode launchActivation(Context context) {
        // Reset so the returned value comes only from this UI session.
        lastResult = ResultCode.UNKNOWN;
        synchronized(stateLock) {
            waitingForUi = true;
        }
        Intent intent = new Intent(context, WelcomeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // NEW_TASK is required to start an activity from a service context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        context.startActivity(intent);
        // The binder thread has no timeout here, and the loop ignores interrupts.
        waitForUi();
        return lastResult;
    }

    /**
     * Validates the credential and registers with it in the background.
     * 
     * @param credential
     * @return
     */
    private ResultCode registerInBackground(Credential credential) {
        ResultCode retval = ResultCode.UNKNOWN;

        RetryRegistrationManager manager = RetryRegistrationManager.getInstance(this);
        // When validation fails, only the email and phone number are stored for later retries.
        // Password, PIN and codes are dropped.
        retval = manager.validateCredentials(credential);

        if (retval == ResultCode.SUCCESS) {
            manager.resetRetryCount();

            // Store the credentials.
            manager.storeCredentials(credential);

            retval = manager.processCredentials(credential);
        } else {
            // Registration Operation Failed. So, save only the email which is used for further tries.
            Credential emailCredential = new Credential(credential.getEmail(), null, credential.getPhoneNumber(), null, null, null);        
            manager.storeCredentials(emailCredential);
        }
        
        return retval;
    }
    
    /**
     * This method acts an accessor for Pending Registration object.
     *
     * @return
     */
    public static Credential getPendingRegistration() {
        // Returns null unless a call is running, so the UI never sees credentials from a finished
        // call.
        Credential perform = null;
        synchronized(stateLock) { 
            if (callRunning) {
               perform =  pendingRegistration;
            }
            return perform;
        }
    }

    /**
     * Method to retrieve scan flags from bundle and update in scan enable flags
     * in state manager. This code is common for both activation UI based
     * registration and background registration
     *
     * @param msg
     */
    private void applyScanSettings(Bundle msg) {
        boolean isAPScanNeeded = msg.getBoolean("ENABLE_AP_INITIAL_SCAN",
                true);
        boolean isVSMScanNeeded = msg.getBoolean("ENABLE_VSM_INITIAL_SCAN",
                true);

        // Bit 1 is the VSM scan and bit 2 the AP scan. Both true gives 3, the same default read
        // back in showRegistrationUi.
        int scanFlags = 0;
        scanFlags |= (isVSMScanNeeded ? 1 : 0);
        scanFlags |= (isAPScanNeeded ? 2 : 0);

        StateManager.getInstance(this).setOobeFlags(scanFlags);
    }

    /**
     * Method to be used by the UI to set the result and unblock the caller
     *
     * @param result
     */
    public static void setResultAndNotify(ResultCode result) {
        synchronized (stateLock) {
            OOBEService.lastResult = result;
            waitingForUi = false;
            stateLock.notifyAll();
        }
    }

    /**
     * Shows the registration UI for completing the registration
     *
     * @param context
     * @return
     */
    private ResultCode showRegistrationUi(Context context) {
        ResultCode result = ResultCode.UNKNOWN;
        OOBEService.lastResult = ResultCode.UNKNOWN;
        Log2.debug("OOBEService", "show registration");

        Intent intent = GuideIntentFactory.createIntent(context,
                QuaveVexIntents.ACTIVATE_PHONE.toString());

        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        synchronized(stateLock) {
            waitingForUi = true;
        }
        context.startActivity(intent);
        waitForUi();
        result = lastResult;
        if (result == ResultCode.SUCCESS) {
            // With no stored flags, the default 3 enables both scans.
            int oobeFlags = StateManager.getInstance(context).getOobeFlags(3);
            StateManager.getInstance(context).setVsmInitialScanEnable(((oobeFlags & 1) != 0));
            StateManager.getInstance(context).setApInitialScanEnable(((oobeFlags & 2) != 0));
        }

        return result;
    }

    /**
     * Activates the light subscription if not yet activated.
     *
     * @return
     */
    private ResultCode checkAndActivate() {
        ResultCode result = ResultCode.SUCCESS;
        int subType = (new ComponentRegistrar(this)).getSubscriptionType();
        // Only subscription type 0 gets light activation; any other returns
        // ERROR_ALREADY_ACTIVATED.
        if (subType == 0) {
            // Start the Dynamic Branding Background Intent Service
            result = BackgroundDynamicBranding.getInstance(this).startDynamicBranding();
            if (result == ResultCode.SUCCESS) {
                scheduleDeferredCheck(this);
            }
        } else {
            result = ResultCode.ERROR_ALREADY_ACTIVATED;
        }

        return result;
    }
    
    /**
     * Waits till the waitingForUI flag is clear. So, can be safely used
     * for waiting for result from UI thread.
     */
    private void waitForUi() {
        synchronized(stateLock) {
            // The loop re-checks the flag after every wakeup, because notifyAll wakes all waiters
            // on stateLock.
            while (waitingForUi) {
                try {
                    stateLock.wait();
                } catch (InterruptedException ex) {
                    Log2.debug("OOBEService", "", ex);
                }
            }
        }
    }

    /**
     * Returns the binder handle for this service
     */
    @Override
    public IBinder onBind(Intent intent) {
        if (Log2.isLoggable("OOBEService", Log.DEBUG))
            Log2.debug("OOBEService", "onBind");

        return binder;
    }

    /**
     * Clears the running flag and wakes up callers waiting in setResult.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        synchronized (stateLock) {
            // Clearing callRunning lets a new request start and hides pendingRegistration.
            // regInProgress is left as it is.
            callRunning = false;
        }
        
        synchronized (callLock) {
            // Releases a setResult caller waiting on callLock before its one-second timeout.
            callLock.notifyAll();
        }
        return super.onUnbind(intent);
    }
}
