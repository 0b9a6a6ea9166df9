/*
 * Runs a background registration from a Credential. startBGRegistration checks device and
 * registration state, then validates the PIN, email and phone number. If all pass, it accepts the
 * EULA and hands the credential's JSON to BackgroundRegistrationImpl under a partial wake lock.
 * Each step reports through a single ResultCode, and the first step that does not return SUCCESS
 * decides what the caller gets back. The whole sequence runs under one static lock, so calls made
 * through different instances also run one after another.
 */
package com.zenrivio.oobe;

import android.content.Context;
import android.os.PowerManager;
import android.util.Log;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.android.diagnostics.TraceableWakeLock;
import com.zenrivio.oobe.BackgroundRegistrationError.ResultCode;
import com.zenrivio.oobe.storage.OobeSettings;
import com.zenrivio.registration.storage.RegPolicyManager;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.StringFormatter;

import org.json.JSONObject;

class BackgroundRegistrar {
    
    private static final String TAG = "IntentAdapter";
	/**
	 * Static, so the serialization spans every BackgroundRegistrar instance rather than a single
	 * object.
	 */
	private static final Object sLock = new Object();
	private final Context appContext;
	
    
    public BackgroundRegistrar(Context context) {
        // The application context is kept so that a short-lived caller context, such as an
        // Activity, is not retained by this object.
        appContext = context.getApplicationContext();
    }
    
	/**
	 * Checks run in a fixed order and the first match wins: a tablet with tablet support switched
	 * off gives TABLET_NOT_SUPPORTED even if the user is also registered. The result stays SUCCESS
	 * only when no check matches, and only in that case is the final debug line logged.
	 */
	private ResultCode checkPreconditions() {
        ResultCode lResultCode = ResultCode.SUCCESS;
        if (true == CommonPhoneUtils.isTablet(appContext)
        		&& OobeSettings.getInstance(appContext).isTabletSupported() == false) {
            Log2.debug(TAG, "startBGRegistartion blocked for tablet");
            lResultCode = ResultCode.TABLET_NOT_SUPPORTED;
        } else if (!CommonPhoneUtils.isExportAllowed(appContext)) {
        	Log2.debug(TAG, "startBGRegistartion blocked for export compliant country");
            lResultCode = ResultCode.ERROR_EXPORT_COMPLIANT;
        } else if (!CommonPhoneUtils.isValidMccMnc(appContext)) {
        	Log2.debug(TAG, "startBGRegistartion not a valid mcc/mnc");
            lResultCode = ResultCode.ERROR_MCC_MNC_BLOCK;
        } else if (true == RegPolicyManager.getInstance(appContext).isRegistrationInProgress()) {
            Log2.debug(TAG, "startBGRegistartion registration already in progress");
            lResultCode = ResultCode.REG_IN_PROGRESS;
        } else if (true == RegPolicyManager.getInstance(appContext).isRegistered()) {
            Log2.debug(TAG, "startBGRegistartion user already registered");
            lResultCode = ResultCode.ALREADY_REGISTERED;
        }else if(Log2.isLoggable(TAG, Log.DEBUG)){
    		Log2.debug(TAG,"isRegAllowed lResultCode:"+lResultCode);
    	}
        return lResultCode;
    }
    
    /**
     * Checks the PIN, then the email, then the phone number, and returns the first failure. The
     * phone number is stored through CommonPhoneUtils only when all three pass, so a rejected
     * request leaves the stored number unchanged.
     */
    private BackgroundRegistrationError.ResultCode validateData(final String aPhoneNumber,final String aOTPPin,final String aEmail){
		ResultCode lResultCode = ResultCode.SUCCESS;
		Log2.debug(TAG, "validateData called");
		if(!validatePin(aOTPPin)){
			lResultCode = ResultCode.ERROR_PIN;
		}
		else if(!StringFormatter.isValidEmail(aEmail)) {
			lResultCode = ResultCode.ERROR_EMAIL;
		} else if(RegistrationUtils.isBlank(aPhoneNumber)) {
			lResultCode = ResultCode.ERROR_MSISDN;
		} else {
			CommonPhoneUtils.setPhoneNumber(appContext, aPhoneNumber);
		}
		Log2.debug(TAG, "validateData end :"+lResultCode);
		return lResultCode;
	}
	
	/**
	 * Accepts only a non-blank string that Integer.parseInt accepts and that is exactly six
	 * characters long. For example, "123456" passes, "12a456" fails on the parse, and "1234567"
	 * parses but fails the length check.
	 */
	private boolean validatePin(String aOTP){
		boolean lResult = false;
		if(!RegistrationUtils.isBlank(aOTP)) {
			try  {  
			    Integer.parseInt(aOTP);  
			    if(aOTP.length() == 6){
			    	lResult = true;
			    }
			}  
			catch(NumberFormatException nfe)  {  
				nfe.printStackTrace();
			}  
		}
		Log2.debug(TAG, "validatePIN end :"+lResult);
		return lResult;
	}
    
    public BackgroundRegistrationError.ResultCode startBGRegistration(Credential regData) {
        TraceableWakeLock lWakeLock = null;

        Log2.debug(TAG, "startBGRegistartion called");
        ResultCode lResultCode = ResultCode.UNKNOWN;
        try {
            // Concurrent callers are serialized so that only one registration runs at a time.
            synchronized (sLock) {
                lResultCode = checkPreconditions();
                
                if (ResultCode.SUCCESS == lResultCode) {
                    // The JSON is built before validation, so an exception from toJsonObject lands
                    // in the catch below as UNKNOWN rather than as a validation code.
                    JSONObject lRegData = regData.toJsonObject(appContext);
                    
                    lResultCode = validateData(regData.getPhoneNumber(),regData.getPin(),regData.getEmail());
                    if(lResultCode == ResultCode.SUCCESS){
                    	RegistrationUtils.acceptEula(appContext);
                    	// Keep the CPU awake while the registration runs.
	                    lWakeLock = new TraceableWakeLock(appContext, PowerManager.PARTIAL_WAKE_LOCK, "WS", "AutoLogin");
	                    lWakeLock.acquire2();
	                    if(Log2.isLoggable(TAG, Log.DEBUG)) {
	                    	Log2.debug(TAG, "startRegistartion lRegData" + lRegData.toString());
	                    }
	                    BackgroundRegistrationImpl registration  = new BackgroundRegistrationImpl(appContext);
	                    lResultCode = registration.register(lRegData);
                    }
                }
            }
        } catch (Exception e) {
            Log2.warn(TAG, "startOOBERegistartion: ", e);
            lResultCode = ResultCode.UNKNOWN;
        } finally {
            // The lock is still null when any earlier step failed or returned a non-SUCCESS code;
            // isHeld avoids releasing a lock that is no longer held.
            if (lWakeLock != null && lWakeLock.isHeld()) {
                lWakeLock.release();
            }
        }
        if(Log2.isLoggable(TAG, Log.DEBUG)){
    		Log2.debug(TAG,"startBGRegistartion lResultCode:"+lResultCode);
    	}
        return lResultCode;
    }
}
