/*
 * Runs one JSON POST round trip to a MUS endpoint and retries it on failure through the
 * ScheduleManager. execute checks the MUS feature flag and calls executeTaskAsync with no
 * callback. On TaskExecutor, performTask checks the network, builds the body and posts it, and
 * parseResponse accepts only a status of 1000 before handing the JSON to processResponse. The
 * result picks onSuccess, which deletes the retry schedule, or onComplete, which on a direct run
 * registers a schedule under getRetryKey with this object as reminder. The scheduler later calls
 * remind, which reruns the task with a callback, advances the backoff and calls complete.
 */
package com.zenrivio.activation.mus.services;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.zenrivio.activation.mus.support.MusFeatures;
import com.zenrivio.activation.mus.support.MusNetworkHandler;
import com.zenrivio.android.collect.TaskExecutor;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.android.network.NetworkManager;
import com.zenrivio.android.network.NetworkManagerDelegate;
import com.zenrivio.schedule.ExponentialBackoffTrigger;
import com.zenrivio.schedule.ScheduleCallback;
import com.zenrivio.schedule.ScheduleManager;
import com.zenrivio.schedule.ScheduleManagerDelegate;
import com.zenrivio.schedule.ScheduleReminder;
import com.zenrivio.schedule.ScheduleTrigger;

import org.json.JSONException;
import org.json.JSONObject;

abstract class MUSExecutionHdlr implements ScheduleReminder {
	protected Context mContext;
	private String mStatusKey;
	/**
	 * Log tag, set by each subclass to its simple name.
	 */
	final String mTag;
	MUSExecutionHdlr(Context context,String responseStatusKey,String tag){
		mContext = context;
		mStatusKey = responseStatusKey;
		mTag = tag;
	}
	protected abstract String getServerUrl(); 
	
	private void executeTaskAsync(final ScheduleCallback aScheduleCallback) {
		if (Log2.isLoggable(mTag, Log.DEBUG)){
			Log2.debug(mTag, "executeTask called aCallback:" + aScheduleCallback);
		}
		
		TaskExecutor.execute(new Runnable(){
			@Override
			public void run() {
				// The fromSchedule value passed to the hooks is true only when the run came
				// through remind with a callback.
				boolean status = performTask();
				if (Log2.isLoggable(mTag, Log.DEBUG)){
					Log2.debug(mTag, "executeTask status:" + status);
				}
				if (status){
					MUSExecutionHdlr.this.onSuccess(aScheduleCallback!=null);
				}else{
					MUSExecutionHdlr.this.onComplete(aScheduleCallback!=null);
				}
				if (aScheduleCallback != null){
					ScheduleManager.Schedule schedule = new ScheduleManagerDelegate(mContext).get3(getRetryKey());
					if (schedule != null){
						// The backoff is advanced after each scheduled run, success or failure,
						// before complete hands control back to the scheduler.
						if (schedule.trigger instanceof ExponentialBackoffTrigger){
							ExponentialBackoffTrigger trigger = (ExponentialBackoffTrigger)schedule.trigger;
							trigger.advance();
							if (Log2.isLoggable(mTag, Log.DEBUG)){
								Log2.debug(mTag, "executeTask Retry interval is " + trigger.getInterval());
							}
							
						}
					}
					if (Log2.isLoggable(mTag, Log.DEBUG)){
						Log2.debug(mTag, "executeTask moving to next scheduling time");
					}
					aScheduleCallback.complete();
				}
			}}
		);
	}
	
	/**
	 * Any exception, such as unparsable JSON or a missing status key, is caught and yields false,
	 * the same as a code other than 1000.
	 */
	private boolean parseResponse(String jsonString) {
		boolean status=false;
		
		try {
			JSONObject jsonResp = new JSONObject(jsonString);
			int responseCode = jsonResp
					.getInt(mStatusKey);
			if (1000 != responseCode) {
				if (Log2.isLoggable(mTag, Log.ERROR)) {
					Log2.error(mTag,
							"processServerResponse failed");
				}
			} else {
				status = processResponse(jsonResp);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return status;
	}
	
	private boolean performTask(){
		if (Log2.isLoggable(mTag, Log.DEBUG)){
			Log2.debug(mTag, "executeTaskInternal start");
		}
		boolean status = false;
		if (hasNetwork()){
			String jsonRequest = buildRequestBody();
			if (Log2.isLoggable(mTag, Log.DEBUG)){
				Log2.debug(mTag, "executeTaskInternal request:" + jsonRequest);
			}
			// A null or empty body from a subclass means nothing is sent and the run fails.
			if (TextUtils.isEmpty(jsonRequest)){
				if (Log2.isLoggable(mTag, Log.ERROR)){
					Log2.error(mTag, "executeTaskInternal request is empty");
				}
			} else {
				String jsonResponse = new MusNetworkHandler(mContext, true)
						.postJson(getServerUrl(), jsonRequest);
				if (Log2.isLoggable(mTag, Log.ERROR)){
					Log2.error(mTag, "executeTaskInternal response:" + jsonResponse);
				}
				if (TextUtils.isEmpty(jsonResponse)){
					if (Log2.isLoggable(mTag, Log.ERROR)){
						Log2.error(mTag, "executeTaskInternal response is empty");
					}
				} else {
					status = parseResponse(jsonResponse);
				}
			}
		} else {
			if (Log2.isLoggable(mTag, Log.WARN)){
				Log2.warn(mTag, "executeTaskInternal no network");
			}
		}
		
		return status;
	}
	private boolean hasNetwork(){
		NetworkManagerDelegate  nm = new NetworkManagerDelegate(mContext);
		// Constraint.Any means any active connection is enough; with none, the attempt fails
		// without building a request.
		return nm.isActiveNetworkSatisfied(NetworkManager.Constraint.Any);
	}
	@Override
	public void remind(Context context, int arg1, ScheduleCallback aCallback) {
		if (Log2.isLoggable(mTag, Log.DEBUG)) {
			Log2.debug(mTag, "Scheduler fire is called");
		}
		executeTaskAsync(aCallback);
	}
	protected void onComplete(boolean fromSchedule){
		// a run started by the retry schedule does not register the retry again
		if (!fromSchedule){
			scheduleRetry();
		}
	}
	protected abstract boolean processResponse(JSONObject json) throws JSONException;
	protected abstract String getRetryKey();
	/**
	 * Every success clears the retry schedule, whether or not the scheduled run was the one that
	 * succeeded.
	 */
	protected void onSuccess(boolean fromSchedule){
		cancelRetry();
	}
	public void execute() {
		if (Log2.isLoggable(mTag, Log.DEBUG)){
			Log2.debug(mTag, "executeTask called");
		}
		MusFeatures musFeatures = new MusFeatures(mContext);
		if (!musFeatures.isEnabled()){
			if (Log2.isLoggable(mTag, Log.DEBUG)){
				Log2.debug(mTag, "executeTask MUS feature is disabled");
			}
		}else{
			executeTaskAsync(null);
		}
	}
	protected abstract String buildRequestBody();
	
	public void scheduleRetry() {
		String retryKey = getRetryKey();
		ScheduleManager smDelegate = new ScheduleManagerDelegate(mContext);

		ScheduleManager.Schedule currentSchedule = smDelegate.get3(retryKey);		
		if (Log2.isLoggable(mTag, Log.DEBUG)){
			Log2.debug(mTag, "enableRetry present scheduler:" + currentSchedule);
		}
		// An existing schedule is kept as it is, so repeated direct failures do not restart the
		// backoff from its first interval.
		if (currentSchedule == null){
			smDelegate.set2(retryKey, createRetryTrigger(), this);
		}
	}
	
	public void cancelRetry() {
		if (Log2.isLoggable(mTag, Log.DEBUG)){
			Log2.debug(mTag, "disableRetry removing scheduler");
		}
		ScheduleManagerDelegate smDelegate = new ScheduleManagerDelegate(mContext);
		smDelegate.delete(getRetryKey());
	}
	
	
	/**
	 * Passed to ExponentialBackoffTrigger as first interval, multiplier and cap: 10 * 60 * 1000 =
	 * 600000, ten minutes in milliseconds, and 86400000 is one day.
	 */
	private final static long RETRY_INTERVAL_INITIAL = 10 * 60 * 1000;
	private final static double RETRY_INTERVAL_MULTIPLIER = 2.17;
	private final static long RETRY_INTERVAL_MAX = 86400000;
	/**
	 * A new trigger per schedule, so each retry key starts its own backoff at the first interval.
	 */
	public ScheduleTrigger createRetryTrigger(){
		return new ExponentialBackoffTrigger(RETRY_INTERVAL_INITIAL,
				RETRY_INTERVAL_MULTIPLIER, RETRY_INTERVAL_MAX);
	}
}
