/*
 * Runs a one-shot activation call whose request depends on EULA status. An accepted EULA asks a
 * configured handler for the subscription period; a declined EULA reports an instrumentation event
 * with affiliate, language and device id. execute returns early when OOBE server calls are
 * disabled. Otherwise it builds the parameters, sends them synchronously through ActivationManager
 * and passes the reply and an error code to handleServerResponse. A valid two-date reply is stored
 * in ConfigManager and AppConfigStore, and the pending silent-activation alarm is cancelled.
 */
package com.ixsarix.taskScheduler;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.command.Command;
import com.zenrivio.exceptions.UseConfigSpecificMethod;
import com.zenrivio.network.NetworkError;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.ConfigManager.Configuration;
import com.ixsarix.activation.ActivationManager;
import com.ixsarix.core.services.SchedulerService;
import com.ixsarix.dataStorage.AppConfigStore;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.QuaveVexIntents;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;

public class SilentActivationTask extends ManagedTask {
    
	ConfigManager config = null;
	
	Context appContext = null;
	
	AppConfigStore dataStore = null;
	
	/**
	 * Replaced on each execute by whichever EULA branch matches. If neither branch matches, it
	 * keeps its earlier value, which is null on the first run.
	 */
	Hashtable<String, String> requestParams = null;
	
	/**
	 * Keeps its earlier value when the config lookup throws UseConfigSpecificMethod or when
	 * neither EULA branch matches.
	 */
	String serverUrl = "";
	
	private static final String TAG = "SilentActivationTask";

    public SilentActivationTask(Context context) {
    	
        super(context);
    
        appContext = context.getApplicationContext();
        
        dataStore = AppConfigStore.getInstance(appContext);
        config = ConfigManager.getInstance(appContext);
    }
    
    private void handleServerResponse(String response, NetworkError error) {
    	Log2.debug(TAG, "handleServerResponse is Called!");
    	
    	if (error == NetworkError.NO_ERROR) {
    		// The reply is expected as three '&'-separated parts: a first part that is not read,
    		// then a start date and an end date in yyyyMMdd form. Any other part count is ignored.
    		String[] ser = response.split("&");
    		SimpleDateFormat sdf=new SimpleDateFormat("yyyyMMdd");
    		
    		//first check if eula is accepted or not
    		if(ser != null && ser.length == 3 && !config.isEulaAccepted()) {
    			Date fromDate;
    			Date toDate;
				try {
					fromDate = sdf.parse(ser[1]);
					toDate = sdf.parse(ser[2]);
					
					// Only a strictly later end date is stored. Equal or reversed dates leave the
					// subscription untouched.
					if(toDate.after(fromDate)) {
	    				config.setSubscriptionPeriod(fromDate.getTime(), toDate.getTime());
	    				// Once a valid period arrives, the pending silent-activation alarm for
	    				// SchedulerService is cancelled, so that alarm no longer triggers this
	    				// task.
	    				cancelIntentTask(appContext, QuaveVexIntents.SILENT_ACTIVATION_TASK.getIntent(appContext), SchedulerService.class);
	    				// Convert the time difference from milliseconds to hours
	    				long expiryHours = (toDate.getTime() - fromDate.getTime()) / (60*60*1000);
	    				if (Log2.isLoggable(TAG, Log.DEBUG)) {
	    				    Log2.debug(TAG, "Expiry Hours As Per OOBE V3::" + expiryHours);
	    				}
	    				// The value comes from integer division, so partial hours are dropped: a
	    				// 30-day period gives 720 hours, and a 90-minute period would give 1.
	    				config.setConfig(Configuration.SUBSCRIPTION_EXPIRY_HRS, Long.toString(expiryHours));
	    				if(fromDate != null)
	    					dataStore.setSubscriptionPeriod(fromDate.getTime(), toDate.getTime(), true);
	    			
	    			}
				} catch (ParseException e) {
					// Both dates are parsed before anything is stored, so a malformed date in
					// either part means no subscription value is saved.
					Log2.debug(TAG, "handleServerResponse()", e);
				} catch (UseConfigSpecificMethod e) {
					Log2.debug(TAG, "handleServerResponse()", e);
				}
    			
    		}    		
    		
    	}
    	
    }
    
    @SuppressLint("SimpleDateFormat")
    private void buildRequestParams() {
    	
    	// Each branch allocates a new table and picks its own server URL from config.
    	if (config.getEulaStatus().equals(config.getValue(Configuration.EULA_ACCEPTED))) {
    	    requestParams  = new Hashtable<String, String>(5);
            try {
                serverUrl = config.getConfigEntry(Configuration.FETCH_EXPIRY_DATE_HANDLER_URL)
                        .getValue();
            } catch (UseConfigSpecificMethod e) {
                Log2.debug(TAG, "UseConfigSpecificMethod");
            }
            long lClientEulaAcceptanceTimeStamp = config.getEulaAcceptanceTime();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
            // The start date is the EULA acceptance time, formatted as yyyyMMdd in the device's
            // default time zone.
            String startDate = sdf.format(new Date(
                    lClientEulaAcceptanceTimeStamp));
            if (!config.hasAffiliateOverride()) {
                String lAffIdBuildId = config.getBuildAffiliateId();
                String lSkuID = config.getBuildSkuId();
                
                if (Log2.isLoggable(TAG, Log.DEBUG)) {
                    Log2.debug(TAG,"lAffIdBuildId = "+ lAffIdBuildId);
                    Log2.debug(TAG,"lSkuID = "+ lSkuID);
                }
                
                // When there is no override, a missing build affiliate id or SKU id ends the whole
                // process through System.exit(0) before any request is sent.
                if (TextUtils.isEmpty(lAffIdBuildId) || TextUtils.isEmpty(lSkuID))  {
                    System.exit(0);
                }
                // Hashtable.put throws NullPointerException on a null value, and this method runs
                // outside execute's try block, so every value placed in the table must be
                // non-null.
                requestParams.put("affid", lAffIdBuildId);
                requestParams.put("sku", lSkuID);
            } else {
                requestParams.put("affid", config.getOverrideAffiliateId());
                requestParams.put("sku", config.getOverrideSkuId());
            }
            requestParams.put("imei",CommonPhoneUtils.getDeviceId(appContext));
            requestParams.put("langcode", config.getLanguageCode());
            requestParams.put("sdate", startDate);
            
    	} else if(config.getEulaStatus().equals(config.getValue(Configuration.EULA_DECLINED))) {
    	    requestParams = new Hashtable<String, String>(4);
            try {
                serverUrl = config.getConfigEntry(
                        Configuration.INSTRUMENTATION_HANDLER_URL)
                        .getValue();
            } catch (UseConfigSpecificMethod e) {
                Log2.debug(TAG, "UseConfigSpecificMethod");
            }
            // The eventcode carries the same configured value that identified the declined status
            // above.
            requestParams.put("eventcode", config.getValue(Configuration.EULA_DECLINED));
            if (!config.hasAffiliateOverride()) {
                String lAffIdBuildId = config.getBuildAffiliateId();
                if (Log2.isLoggable(TAG, Log.DEBUG)) {
                    Log2.debug(TAG, "lAffIdBuildId = " + lAffIdBuildId);
                }
                
                if (TextUtils.isEmpty(lAffIdBuildId))  {
                    System.exit(0);
                }
                requestParams.put("affid", lAffIdBuildId);
            } else {
                requestParams.put("affid", config.getOverrideAffiliateId());
            }
            requestParams.put("langcode", config.getLanguageCode());
            requestParams.put("imei",CommonPhoneUtils.getDeviceId(appContext));
            
    	}
    }
    
    @Override
    public void execute() {
    	Log2.debug(TAG, "Execute is Called!");
    	
        // Nothing is built or sent while OOBE server calls are disabled.
        if (!config.isOobeServerCallEnabled()) {
            Log2.debug(TAG, "Disable OOBE Server Call");
            return;
        }
    	
    	buildRequestParams();
    	
    	ActivationManager activationManager = new ActivationManager(appContext, null);
    	
    	String urlReponse = null;
    	NetworkError err = NetworkError.NO_ERROR;
    	
    	try {
	    	// A missing network is raised as an exception, so it and any failure in sendRequest
	    	// both end with err set to NOT_AVAILABLE.
	    	if(ActivationManager.isNetworkAvailable(appContext)){
			   urlReponse = activationManager.sendRequest(serverUrl, requestParams);
			   
			   if ((urlReponse != null) && (Log2.isLoggable(TAG, Log.DEBUG))) {
			       Log2.debug(TAG, "Eula Response::" + urlReponse);
			   }
	        } else {
	            throw new Exception("Network not detected");
	        }
    	} catch(Exception e) {
    	    err = NetworkError.NOT_AVAILABLE;
    	}
    	
    	// A null reply with no error is replaced by a placeholder that contains no '&'. It splits
    	// into one part and is therefore ignored.
    	handleServerResponse((urlReponse == null ? "EulaResponse" : urlReponse), err);
    }

    @Override
    public boolean executeAfterServerResponds(Context commandContext, String szServerResp, Command[] commands) {
    	
    	Log2.debug(TAG, "executeAfterServerResponds is Called!");
        // Only logs and returns true, because this task handles its reply synchronously inside
        // execute.
        return true;
    }
}
