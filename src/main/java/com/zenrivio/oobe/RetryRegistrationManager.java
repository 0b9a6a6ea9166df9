/*
 * Singleton that retries a stored background registration a bounded number of times.
 * storeCredentials saves the credential fields into RegPolicyManager slots, and
 * loadStoredCredentials reads them back with the same mapping. retryRegistrationIfPending submits
 * processCredentials to TaskExecutor only when the product is not activated, the static lock is
 * free and OOBE_RETRY_COUNT is above zero. processCredentials registers under that lock, hands the
 * result to processResult, then decrements the count. resetRetryCount seeds the count from
 * OobeSettings, and until it runs a zero count blocks every retry.
 */
package com.zenrivio.oobe;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.zenrivio.activation.ActivationManager;
import com.zenrivio.android.collect.TaskExecutor;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.android.diagnostics.TraceableRunnable;
import com.zenrivio.oobe.storage.OobeSettings;
import com.zenrivio.registration.storage.RegPolicyManager;
import com.zenrivio.utils.AlarmUtils;
import com.zenrivio.wsstorage.StateManager;

import java.util.concurrent.locks.ReentrantLock;

public final class RetryRegistrationManager {

    private static RetryRegistrationManager instance = null;
    private final Context context;
    /**
     * Static, so it is shared by all callers. canRetry treats a held lock as an attempt in
     * progress.
     */
    private static final ReentrantLock lock = new ReentrantLock();
    /**
     * Set true when a retry is submitted; only the constructor and retryRegistrationIfPending
     * assign it.
     */
    private boolean pending;
    
    /**
     * Sets an RTC alarm at the current time plus the OobeSettings retry period, so a 60000 ms
     * period fires one minute from now. The alarm broadcasts the retry action with request code
     * 100.
     */
    private void scheduleRetryAlarm(int factor) {
        long retryPeriod = OobeSettings.getInstance(context).getRetryPeriod();
        
        long alarmTime = System.currentTimeMillis() + retryPeriod;
        if (Log2.isLoggable(TAG, Log.DEBUG)){ 
            Log2.debug(TAG, "current time " + System.currentTimeMillis() + "setting alarm at " + alarmTime);
        }
        Intent intent = new Intent("com.zenrivio.oobe.registration.retry");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 100, intent, 0);
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        AlarmUtils.setAlarm(alarmManager, AlarmManager.RTC, alarmTime, pendingIntent);
        Log2.debug(TAG, "alarm has been scheduled");
    }

    private synchronized void resetRetryCounter() {
        
        RegPolicyManager.getInstance(context).setLongPref("OOBE_RETRY_COUNT", 0L);
    }
    
    /**
     * A missing preference reads as 0, which means no retries remain.
     */
    private boolean hasRetriesRemaining() {
        
        long retryCount = RegPolicyManager.getInstance(context).getLongPref("OOBE_RETRY_COUNT", 0L);
        if(Log2.isLoggable(TAG, Log.DEBUG)){
            Log2.debug(TAG, "Retry counter is " + retryCount);
        }
        return (retryCount > 0);
    }

    /**
     * The count stops at zero and never goes negative. Each real decrement also stamps
     * OOBE_RETRY_DATE with the current time.
     */
    private synchronized void decrementRetryCounter() {

        long val = RegPolicyManager.getInstance(context).getLongPref("OOBE_RETRY_COUNT", 0L);
        if (val > 0) {
            RegPolicyManager.getInstance(context).setLongPref("OOBE_RETRY_COUNT",
                    val - 1);
            // update the retry date
            val = System.currentTimeMillis();
            RegPolicyManager.getInstance(context).setLongPref("OOBE_RETRY_DATE",
                    val);

        }

    }
    /**
     * The values are overwritten with empty strings, not removed.
     */
    private void clearPinAndPassword() {
    	Log2.debug(TAG, "removing pin and password");
    	RegPolicyManager.getInstance(context).setStringPref("MCAFEE_ACCOUNT_PASSWORD", "");
    	RegPolicyManager.getInstance(context).setStringPref("PIN", "");
    }
    
    private void clearPhoneAndEmail() {
    	Log2.debug(TAG, "removing phone number and email address");
    	RegPolicyManager.getInstance(context).setStringPref("PHONE_NUMBER" , "");
    	RegPolicyManager.getInstance(context).setStringPref("DEFAULT_EMAIL_ADDRESS" , "");
    }
    
    private RetryRegistrationManager(Context context) {
        this.context = context.getApplicationContext();
        pending = false;
    }

    /**
     * A null context throws even when the instance already exists. Only the first caller's
     * application context is kept.
     */
    public static synchronized RetryRegistrationManager getInstance(Context context) {
        if (context == null) {
            throw new IllegalArgumentException();
        }
        if (instance == null) {
            instance = new RetryRegistrationManager(context);
        }

        return instance;
    }

    public void retryRegistrationIfPending() {
        // First check if we have already activated the product
        
        if(isActivated()){
            return;
            
        }
        
        // canRetry fails both while another attempt holds the lock and when the count is zero; the
        // log message covers both cases.
        if (!canRetry()) {
            Log2.debug(TAG, "OOBE not enabled. Returning");
            return;
        }

        Log2.debug(TAG,
                "OOBE activation pending. Lets give it a try.. show up progress dialog after starting the thread");
        // The flag is set before submission, so isPending is true as soon as the task is queued.
        pending = true;
        // On the worker thread, the stored credentials are loaded and processed, and then
        // startActivation runs whatever the result.
        TaskExecutor.submit(new TraceableRunnable("oobe", "register") {
			
			@Override
			public void run() {
				Log2.debug(TAG, "OOBE activation - trying now");
		        Credential credential = loadStoredCredentials();
		        processCredentials(credential);
				Log2.debug(TAG, "OOBE activation done - Either passed/failed");
				ActivationManager.getInstance(context).startActivation();
			}
		});

    }

    private static final String TAG = "RetryOOBERegistration";

    /**
     * Maps a registration result to follow-up state. SUCCESS marks OOBE done and clears stored
     * phone, email, PIN and password. ERROR_NETWORK or UNKNOWN schedules an alarm while the count
     * is above 0, or wipes the PIN and password and zeroes the count when it is 0. Any other code
     * wipes the PIN and password and zeroes the count.
     */
    void processResult(BackgroundRegistrationError.ResultCode result) {
        if(Log2.isLoggable(TAG, Log.DEBUG)){
            Log2.debug(TAG, "processing results " + result);
        }

        if (result == BackgroundRegistrationError.ResultCode.SUCCESS) {
            StateManager.getInstance(context).setOobeActivationCompleted(true);
            clearPhoneAndEmail();
            clearPinAndPassword();
        } else if (result == BackgroundRegistrationError.ResultCode.ERROR_NETWORK
                || result == BackgroundRegistrationError.ResultCode.UNKNOWN) {
            // need to schedule a retry
            long retryCount = RegPolicyManager.getInstance(context).getLongPref(
                    "OOBE_RETRY_COUNT", 0L);

            if(Log2.isLoggable(TAG, Log.DEBUG)){
                Log2.debug(TAG, "processResult Retry counter is " + retryCount);
            }
            
            // This reads the count before processCredentials decrements it: with a count of 1, an
            // alarm is scheduled and then the count becomes 0.
            if (retryCount > 0) {
                Log2.debug(TAG, "going to schedule alarm");
                scheduleRetryAlarm((int)retryCount);
            } else {
            	clearPinAndPassword();
                resetRetryCounter();
            }
        } else {
            // should erase the pin and re-try count.
        	clearPinAndPassword();
            resetRetryCounter();
        }
    }

    /**
     * Each field goes into a differently named slot: email to the device token, PIN to the session
     * token, password to the partner id, phone to activationCode2, and the activation code to
     * activationCode. The serial key is not stored. loadStoredCredentials reverses this mapping,
     * so the two must change together. A null credential is ignored.
     */
    public void storeCredentials(Credential credential) {

        if (credential != null) {
            RegPolicyManager regPolicy = RegPolicyManager.getInstance(context);
            regPolicy.setDeviceToken(credential.getEmail());
            regPolicy.setSessionToken(credential.getPin());
            regPolicy.setPartnerId(credential.getPassword());
            regPolicy.setActivationCode2(credential.getPhoneNumber());
            regPolicy.setActivationCode(credential.getActivationCode());
        }
    }

    /**
     * Checks run in order, and the first failure decides: a null credential, then the PIN, then
     * the email, then the password. The password is checked only when there is neither an
     * activation code nor a serial key. A PIN of "12345" returns ERROR_PIN even when the email is
     * also bad.
     */
    BackgroundRegistrationError.ResultCode validateCredentials(Credential credential) {
        BackgroundRegistrationError.ResultCode res = BackgroundRegistrationError.ResultCode.SUCCESS;
        if (credential == null) {
            res = BackgroundRegistrationError.ResultCode.ERROR_INVALID_DATA;
        } else if (!Credential.isValidPin(credential.getPin())) {
            res = BackgroundRegistrationError.ResultCode.ERROR_PIN;
        } else if (!Credential.isValidEmail(credential.getEmail())) {
            res = BackgroundRegistrationError.ResultCode.ERROR_EMAIL;
        } else if (TextUtils.isEmpty(credential.getActivationCode()) &&
                   TextUtils.isEmpty(credential.getSerialKey()) &&
                   (!Credential.isValidPassword(credential.getPassword()))) {
          // Neither a serial key nor an activation code, and the password fails the format check.
            res = BackgroundRegistrationError.ResultCode.ERROR_PASSWORD;
        }

        return res;
    }

    /**
     * Restores the full count from OobeSettings and clears the retry date.
     */
    public synchronized void resetRetryCount() {
        long retryCount = OobeSettings.getInstance(context).getRetryCount();
        RegPolicyManager.getInstance(context).setLongPref("OOBE_RETRY_COUNT",
                retryCount);
        RegPolicyManager.getInstance(context).setLongPref("OOBE_RETRY_DATE", 0L);
    }

    /**
     * The static lock is what canRetry inspects, so new retries are refused while any attempt
     * runs. The decrement follows processResult on every result. If startBGRegistration throws,
     * the lock is still released, but neither processResult nor the decrement runs and the
     * exception propagates.
     */
    public synchronized BackgroundRegistrationError.ResultCode processCredentials(Credential credential) {
       Log2.debug(TAG, "processing credentials");
       BackgroundRegistrationError.ResultCode result;
        try {
            lock.lock();
            BackgroundRegistrar reg = new BackgroundRegistrar(context);
            result = reg.startBGRegistration(credential);

            if(Log2.isLoggable(TAG, Log.DEBUG)) {
                Log2.debug(TAG, "result code is " + result);
            }

            processResult(result);
            if (Log2.isLoggable(TAG, Log.DEBUG)) {
                Log2.debug(TAG, "Result code of processing credential " + result);
            }

            decrementRetryCounter();
        } finally {
            lock.unlock();
        }

        return result;
    }

    /**
     * The serial key is always null here, so validating the result depends on the activation code
     * or the password.
     */
    public Credential loadStoredCredentials() {
        RegPolicyManager regProvider = RegPolicyManager.getInstance(context);
        String email = regProvider.getDeviceToken();
        String password = regProvider.getPartnerId();
        String phoneNumber = regProvider.getActivationCode2();
        String pin = regProvider.getSessionToken();
        String activationCode = regProvider.getActivationCode();

        if(Log2.isLoggable(TAG, Log.DEBUG)) {
            Log2.debug(TAG, "Stored data email: " + email +
                " phone number: " + phoneNumber);
        }

        Credential credential = new Credential(email, password, phoneNumber, pin, activationCode, null);

        if(Log2.isLoggable(TAG, Log.DEBUG)) {
            Log2.debug(TAG,"Credential " + credential.toString());
        }
        return credential;
    }

    public boolean isActivated() {
        return RegPolicyManager.getInstance(context).isActivated();
    }

    /**
     * isLocked is true while any thread holds the lock, including the caller's own.
     */
    public boolean canRetry() {
        return (!lock.isLocked()) && hasRetriesRemaining();
    }

    /**
     * Reports only that a retry was submitted at some point; it says nothing about whether that
     * retry finished or succeeded.
     */
    public boolean isPending() {
        return pending;
    }

}
