/*
 * Registers this device with the MUS registerdevice call, the second step after the
 * endpoint-detail handler. The body combines account info with the hashed account id, the stored
 * endpoint handle, the device model and the OS type. Any response whose ReturnCode is 1000 counts
 * as success, which marks registration done and reports it. execute does nothing once registration
 * is marked sent.
 */
package com.zenrivio.activation.mus.services;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.zenrivio.activation.mus.account.AccountStorage;
import com.zenrivio.activation.mus.reporting2.MusReporter;
import com.zenrivio.activation.mus.support.MusRequestUtils;
import com.zenrivio.android.diagnostics.Log2;

import com.zenrivio.wsstorage.ConfigManager;

import org.json.JSONException;
import org.json.JSONObject;

class MUSRegisterDeviceHdlr extends MUSExecutionHdlr {
	MUSRegisterDeviceHdlr(Context context) {
		super(context,"ReturnCode", MUSRegisterDeviceHdlr.class.getSimpleName());
	}

	@Override
	protected String getServerUrl() {
		return ConfigManager.getInstance(mContext).getStringConfig(ConfigManager.Configuration.MUS_SERVER_URL) + "/registerdevice";
	}

	private void saveRegistrationStatus(boolean status){
		MusReporter.LifecycleReporter reporter = new MusReporter.LifecycleReporter(mContext);
		reporter.reportPingRegisteredDeviceState(status);
	}
	
	@Override
	protected String buildRequestBody() {
		String request = null;
		// The endpoint handle added below comes from MUSEndPointDetailHdlr.processResponse;
		// lowercasing its key gives "alendpointhandle".
		JSONObject json = MusRequestUtils
				.addAccountInfo(
						mContext,
						null,
						"mcdeviceid");

		AccountStorage accountStorage = AccountStorage.getInstance(mContext);
		try {
			json.put("alendpointkey",accountStorage.getHashedAccountId());
			json.put("AlEndpointHandle".toLowerCase(),accountStorage.getAlEndpointHandle());
			json.put("devicename", Build.MODEL);
			json.put("ostype", "Android");
			request = json.toString();

		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return request;
	}
	@Override
	protected String getRetryKey(){
		return "mfe.mus.retry_register_device";
	}
	
	@Override
	protected boolean processResponse(JSONObject json) {
		return true;
	}
	
	@Override
	protected void onSuccess(boolean fromSchedule) {
		super.onSuccess(fromSchedule);
		if (Log2.isLoggable(mTag, Log.DEBUG)) {
			Log.d(mTag, "onSuccess register device is success");
		}
		AccountStorage accountStorage = AccountStorage.getInstance(mContext);
		accountStorage.markRegisterDevice();
		saveRegistrationStatus(true);
	}
	
	@Override
	protected void onComplete(boolean fromSchedule){
		super.onComplete(fromSchedule);
		// A failed scheduled retry sends no further false report; only a failed direct run reports
		// it.
		if (!fromSchedule){
			saveRegistrationStatus(false);
		}
	}
	
	@Override
	public void execute() {
		AccountStorage accountStorage = AccountStorage.getInstance(mContext);
		// Unlike the endpoint handler, this chains nothing when the step is already done.
		if (accountStorage.isRegisterDeviceSent()) {
			if (Log2.isLoggable(mTag, Log.DEBUG)) {
				Log2.debug(mTag, "executeTask register device is already done");
			} 
		} else {
			super.execute();
		}

	}

	
}
