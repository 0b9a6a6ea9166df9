/*
 * Fetches the subscriber, endpoint, account and subscription handles from the MUS
 * GetEndpointDetails call and stores them in AccountStorage, as the first of two chained requests.
 * Once the endpoint detail is marked sent, execute skips the call and goes straight to
 * MUSRegisterDeviceHdlr; otherwise the base class posts the product key. A response with all four
 * handles leads to onSuccess, which marks the step done, starts device registration, enables
 * scanning and schedules heartbeats. Any failure reports the entitlement state as false and may
 * schedule a retry.
 */
package com.zenrivio.activation.mus.services;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.zenrivio.activation.mus.account.AccountStorage;
import com.zenrivio.activation.mus.reporting.MUSReportManager;
import com.zenrivio.activation.mus.reporting2.MusReporter;
import com.zenrivio.activation.mus.scan.ScanStrategyManager;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.android.settings.EditableStorage;
import com.zenrivio.android.settings.StorageManagerDelegate;
import com.zenrivio.registration.storage.RegPolicyManager;
import com.zenrivio.wsstorage.ConfigManager;

import org.json.JSONException;
import org.json.JSONObject;

class MUSEndPointDetailHdlr extends MUSExecutionHdlr {
	MUSEndPointDetailHdlr(Context context) {
		// StatusCode is the response field the base class compares with 1000 before it calls
		// processResponse.
		super(context, "StatusCode", MUSEndPointDetailHdlr.class.getSimpleName());
	}

	@Override
	protected String getServerUrl() {
		return ConfigManager.getInstance(mContext).getStringConfig(ConfigManager.Configuration.MUS_SERVER_URL) + "/GetEndpointDetails";
	}

	@Override
	protected String buildRequestBody() {
		String request=null;
		
		// The key stored by the referrer is sent as plain. Only when it is empty does the
		// registration policy key take over, with ispkencrypted set to true.
		String productKey = ((EditableStorage) new StorageManagerDelegate(
						mContext).getStorage("branding.referrer")).getString("pk", "");
		boolean isEncrypted = false;		
		if (TextUtils.isEmpty(productKey)){
			productKey = RegPolicyManager.getInstance(mContext).getProductKey();
			isEncrypted = true;		
		}
		// Returning null makes performTask skip the network call and count the attempt as a
		// failure, which leads to onComplete.
		if (TextUtils.isEmpty(productKey)) {
			if (Log2.isLoggable(mTag, Log.WARN)) {
				Log2.warn(mTag, "getRequestAsString productKey is empty");
			}
		} else {
			JSONObject jsonRequest = new JSONObject();
			try {
				jsonRequest.put( "componentproductkey", productKey);
				jsonRequest.put( "ispkencrypted", isEncrypted);
				
				request = jsonRequest.toString();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return request;
	}

	
	@Override
	protected boolean processResponse(JSONObject json) throws JSONException {
		boolean status=false;
		
		// getString throws when a key is absent, and parseResponse catches that and returns false,
		// so a missing field fails the run just as an empty one does. Lowercasing gives keys such
		// as "alsubscriberhandle".
		String alsubscriberhandle = json
				.getString("AlSubscriberHandle"
												.toLowerCase());
		String alendpointhandle = json
				.getString("Alendpointhandle");
		String accounthandle = json
				.getString("AccountHandle"
												.toLowerCase());
		String subscriptionhandle = json
				.getString("SubscriptionHandle"
												.toLowerCase());
		if (Log2.isLoggable(mTag, Log.DEBUG)) {
			Log2.debug(mTag, "alsubscriberhandle :  = " + alsubscriberhandle);
			Log2.debug(mTag, "alendpointhandle :  = " + alendpointhandle);
			Log2.debug(mTag, "accounthandle :  = " + accounthandle);
			Log2.debug(mTag, "subscriptionhandle :  = " + subscriptionhandle);
		}
		// All four handles must be non-empty, so this method stores either all four or none.
		if (!TextUtils.isEmpty(alsubscriberhandle)
				&& !TextUtils.isEmpty(alendpointhandle)
				&& !TextUtils.isEmpty(accounthandle)
				&& !TextUtils.isEmpty(subscriptionhandle)) {
			AccountStorage store= AccountStorage.getInstance(mContext);
			store.setAlEndpointHandle(alendpointhandle);
			store.setAlSubscriberHandle(alsubscriberhandle);
			store.setMcAccountHandle(accounthandle);
			store.setMcSubscriptionHandle(subscriptionhandle);
			status = true;
			if (Log2.isLoggable(mTag, Log.DEBUG)) {
				Log2.debug(mTag, "processServerResponse processing success");
			}
		} else {
			if (Log2.isLoggable(mTag, Log.ERROR)) {
				Log2.error(mTag,
						"processServerResponse processing failed as some field is empty");
			}
		}
		
		return status;
	}
	private void saveEndpointStatus(boolean status){
		MusReporter.LifecycleReporter reporter = new MusReporter.LifecycleReporter(mContext);
		reporter.reportEntitlementState(status);
	}
	@Override
	protected String getRetryKey(){
		return "mfe.mus.retry_endpoint_details";
	}
	@Override
	protected void onSuccess(boolean status) {
		// super.onSuccess deletes the retry schedule before the follow-up steps run.
		super.onSuccess(status);
		if (Log2.isLoggable(mTag, Log.DEBUG)) {
			Log2.debug(mTag, "onSuccess get end point detail success");
		}
		if (Log2.isLoggable(mTag, Log.DEBUG)) {
			Log2.debug(mTag, "onSuccess activating OAS double blocking and CSP Heartbeat");
		}
		
		AccountStorage store=AccountStorage.getInstance(mContext); 
		store.markEndpointDetail();
		MUSRegisterDeviceHdlr hndlr= new MUSRegisterDeviceHdlr(mContext);
		hndlr.execute();
		ScanStrategyManager.getInstance(mContext).enable();
		
		MUSReportManager.getInstance(mContext).scheduleHeartbeat();
		saveEndpointStatus(true);
	}
	@Override
	protected void onComplete(boolean status){
		super.onComplete(status);
		// Runs on every failure, scheduled or not; MUSRegisterDeviceHdlr, by contrast, reports
		// only direct failures.
		saveEndpointStatus(false);
	}

	@Override
	public void execute() {
		AccountStorage store=AccountStorage.getInstance(mContext);
		if (store.isEndpointDetailSent()){
			if (Log2.isLoggable(mTag, Log.DEBUG)) {
				Log2.debug(mTag, "executeTask enpoint details is already done");
			}
			MUSRegisterDeviceHdlr hndlr= new MUSRegisterDeviceHdlr(mContext);
			hndlr.execute();
		}else{
			super.execute();
		}
	}
	

	
}
