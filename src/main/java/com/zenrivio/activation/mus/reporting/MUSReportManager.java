/*
 * Turns incoming Report objects into MUSReport JSON and sends them to CSP, and also sends a
 * recurring heartbeat event, all through one shared instance. onReport2 builds the value with
 * ReportValueBuilder and queues reportEvent on TaskExecutor. reportEvent posts to CSP through
 * sendToCsp and tells MusReporter.ScanReporter whether the detection was real-time.
 * scheduleHeartbeat stores a daily schedule if none exists and sends one heartbeat at once.
 * remind, registered as that schedule's reminder, sends later heartbeats. Both heartbeat entry
 * points stop early when feature 128 is off.
 */
package com.zenrivio.activation.mus.reporting;

import android.content.Context;
import android.util.Log;

import com.alvavo.csp.CSPUtility;
import com.zenrivio.activation.mus.account.AccountStorage;
import com.zenrivio.activation.mus.reporting2.MusReporter;
import com.zenrivio.activation.mus.reporting.builder.ReportValueBuilder;
import com.zenrivio.activation.mus.reporting.event.BaseEvent;
import com.zenrivio.activation.mus.reporting.event.HeartbeatEvent;
import com.zenrivio.activation.mus.reporting.event.ReportEvent;
import com.zenrivio.activation.mus.support.MusFeatures;
import com.zenrivio.android.collect.TaskExecutor;
import com.zenrivio.android.diagnostics.TraceableRunnable;
import com.zenrivio.android.diagnostics.Tracer;
import com.zenrivio.report.AdaptableReportChannel;
import com.zenrivio.report.Report;
import com.zenrivio.schedule.DailyTrigger;
import com.zenrivio.schedule.ScheduleCallback;
import com.zenrivio.schedule.ScheduleManager;
import com.zenrivio.schedule.ScheduleManagerDelegate;
import com.zenrivio.schedule.ScheduleReminder;
import com.zenrivio.schedule.ScheduleTrigger;
import com.zenrivio.wsstorage.ConfigManager;

import java.util.Calendar;

/**
 * {@link MUSReportManager} responsible for events reporting
 *  
 */
public class MUSReportManager extends AdaptableReportChannel implements ScheduleReminder {

	private static final String TAG = MUSReportManager.class.getSimpleName();
	private MusFeatures mFeatureSet;

	/**
	 * The field is volatile so the double-checked locking in getInstance hands other threads a
	 * fully built instance.
	 */
	private volatile static MUSReportManager sInstance;

	/**
	 * @param context
	 *            the app context
	 * @return the MUSReportManager instance
	 */
	public static MUSReportManager getInstance(final Context context) {
		if (sInstance == null) {
			synchronized (MUSReportManager.class) {
				// The field is checked again inside the lock because two threads can both see null
				// before either enters. Only the first creates the instance, and only its context
				// is kept.
				if (sInstance == null) {
					sInstance = new MUSReportManager(context);
				}
			}
		}

		return sInstance;
	}

	private MUSReportManager(final Context context) {
		super(context, null);
		mFeatureSet = new MusFeatures(context);
	}

	/**
	 * reports the given value to CSP and to the scan reporter.
	 * 
	 * @param report
	 *            MUSReportValue
	 * @return true, if successful
	 */
	private boolean reportEvent(final MUSReport report) {
		final ConfigManager config = ConfigManager.getInstance(mContext);
		boolean result = sendToCsp(new ReportEvent(mContext, report,
				config.getStringConfig(ConfigManager.Configuration.CSP_REPORTING_APP_ID), "genappevent"));
		// also report the detection through the scan reporter
		final MusReporter.ScanReporter report2 = new MusReporter.ScanReporter(mContext);
		// Passes true only when the stored detection_mode equals the ON_REALTIME id. The
		// constructor's INVALID default passes false.
		report2.reportMalwareDetected(report.isDetectionMode(MUSReport.Triggerer.ON_REALTIME));

		return result;
	}

	/**
	 * send report event to CSP
	 * 
	 * @param event
	 *            Report data
	 */
	private boolean sendToCsp(final BaseEvent event) {
		// An exception from building or sending the event string is caught and logged here, so a
		// CSP failure does not reach the calling task.
		try {
			if (Tracer.isLoggable(TAG, Log.INFO)) {
				Tracer.i(TAG, "reportEvent reporting to CSP:" + event);
			}
			CSPUtility.invokeReportEvent(mContext, event.toString());
		} catch (Exception e) {
			if (Tracer.isLoggable(TAG, Log.ERROR)) {
				Tracer.e(TAG, "reportEvent CSP call failed:" + e);
			}
			e.printStackTrace();
		}
		return false;
	}

	@Override
	protected void onReport2(final Report report) {
		final ReportValueBuilder builder = new ReportValueBuilder(report);
		final MUSReport val = builder.build();
		if (Tracer.isLoggable(TAG, Log.INFO)) {
			Tracer.i(TAG, "onReport reporting event:" + val);
		}
		if (null != val) {
			TaskExecutor.execute(new TraceableRunnable("usreporting", "on_report") {
				@Override
				public void run() {
					reportEvent(val);
				}
			});
		}
	}

	@Override
	public boolean isAvailable() {
		// All three must hold: feature 64 is enabled, AccountStorage reports the endpoint details
		// as sent, and the base channel is available.
		return mFeatureSet.isFeature64Enabled() && AccountStorage.getInstance(mContext).isEndpointDetailSent()
				&& super.isAvailable();
	}

	// Heart beat event
	
	/**
	 * @return return daily trigger
	 */
	private ScheduleTrigger createDailyTrigger() {
		// Uses the current hour, minute and second, so the heartbeat recurs at the time of day the
		// schedule was created. For example, creating it at 14:05:30 gives DailyTrigger(1, 14, 5,
		// 30).
		final Calendar now = Calendar.getInstance();
		final int hour = now.get(Calendar.HOUR_OF_DAY);
		final int min = now.get(Calendar.MINUTE);
		final int sec = now.get(Calendar.SECOND);
		return new DailyTrigger(1, hour, min, sec);
	}

	@Override
	public void remind(final Context context, final int id, final ScheduleCallback callback) {
		if (Tracer.isLoggable(TAG, Log.DEBUG)) {
			Tracer.d(TAG, "fire heart beat event trigger");
		}
		TaskExecutor.execute(new Runnable() {

			@Override
			public void run() {
				MUSReportManager.getInstance(mContext).reportHeartbeatEvent();

			}
		});
		// callback.complete runs right after the heartbeat is queued, without waiting for the send
		// to finish.
		callback.complete();
	}

	
	/**
	 * enable heart beat
	 */
	void enableHeartbeat() {
		// schedule heart beat event
		if (Tracer.isLoggable(TAG, Log.DEBUG)) {
			Tracer.d(TAG, "enableHeartbeat for heart beat is called");
		}
		if (!mFeatureSet.isFeature128Enabled()) {
			if (Tracer.isLoggable(TAG, Log.DEBUG)) {
				Tracer.d(TAG, "enableHeartbeat heartbeat event is disabled");
			}
			return;
		}
		final ScheduleManager scheduler = new ScheduleManagerDelegate(mContext);

		// get trigger
		ScheduleManager.Schedule stored = scheduler.get3("mfe.us.csp_heartbeat_event");
		// A trigger already stored under this key is kept, so repeated calls neither reschedule
		// nor shift the time. Only a missing schedule or trigger gets a new daily trigger with
		// this object as reminder.
		ScheduleTrigger trigger = (null == stored) ? null : stored.trigger;
		if (null == trigger) {
			trigger = this.createDailyTrigger(); 
			scheduler.set2("mfe.us.csp_heartbeat_event", trigger, this);
		}
	}

	/**
	 * Enables the heart beat schedule and reports the heart beat event.
	 */
	public void scheduleHeartbeat() {
		// schedule heart beat event
		if (Tracer.isLoggable(TAG, Log.DEBUG)) {
			Tracer.d(TAG, "scheduleHeartbeat for heart beat is called");
		}
		if (!mFeatureSet.isFeature128Enabled()) {
			if (Tracer.isLoggable(TAG, Log.DEBUG)) {
				Tracer.d(TAG, "scheduleHeartbeat heartbeat event is disabled");
			}
			return;
		}
		// The schedule lookup and the first heartbeat run off the calling thread, with
		// enableHeartbeat before reportHeartbeatEvent.
		TaskExecutor.execute(new Runnable() {
			public void run() {
				if (Tracer.isLoggable(TAG, Log.DEBUG)) {
					Tracer.d(TAG, "executeTask executing heart beat event");
				}
				final MUSReportManager musReportManager = MUSReportManager.getInstance(mContext);
				musReportManager.enableHeartbeat();
				musReportManager.reportHeartbeatEvent();
			}
		});
	}

	/**
	 * Reports the heart beat event to CSP.
	 * 
	 * @return true, if successful
	 */
	boolean reportHeartbeatEvent() {
		if (Tracer.isLoggable(TAG, Log.DEBUG)) {
			Tracer.d(TAG, "reportHeartbeatEvent is called");
		}
		final ConfigManager config = ConfigManager.getInstance(mContext);
		return sendToCsp(
				new HeartbeatEvent(mContext,
						config.getStringConfig(ConfigManager.Configuration.CSP_REPORTING_APP_ID),
						"genappevent"));
	}
	
	// End Heart beat event

}
