/*
 * Wraps Android's JobScheduler: the schedule overloads fill in defaults and funnel into the
 * eight-argument schedule, which builds a JobInfo with buildJobInfo and submits it to the
 * scheduler taken from the application context. enqueueWork instead queues an Intent as a work
 * item on a job that is not persisted. cancelJob and hasJob search the pending job list by id, and
 * the format helpers turn a delay from now into a readable date and time for logging.
 */
package com.zenrivio.utils;

import android.annotation.SuppressLint;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobWorkItem;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PersistableBundle;
import android.text.format.DateFormat;
import android.util.Log;

import com.zenrivio.android.diagnostics.Log2;

import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Lint's API-level warnings are suppressed, so nothing here checks which framework classes the
 * running device provides.
 */
@SuppressLint("NewApi")
public class JobSchedulerHelper {
	
	private static final String TAG = JobSchedulerHelper.class.getSimpleName();
	
	/**
	 * Each job gets a minimum latency; persisting keeps it across reboots, which the system
	 * permits only when the app holds RECEIVE_BOOT_COMPLETED. Extras are attached only when a
	 * bundle is given.
	 */
	private static JobInfo buildJobInfo(
            int jobId,
			long minimumLatency,
            ComponentName cls,
            boolean isWriteOnDisk,
            boolean isChargingRequired,
            int networkType,
            PersistableBundle bundle) {
        JobInfo.Builder builder = new JobInfo.Builder(jobId, cls)
                .setMinimumLatency(minimumLatency)
                .setRequiresCharging(isChargingRequired)
                .setRequiredNetworkType(networkType)
                .setPersisted(isWriteOnDisk);
        
        if (bundle != null) {
        	builder.setExtras(bundle);
        }
        
        return builder.build();
    }
	
	/**
	 * Formats only the date part of now plus millis in the user's locale, e.g. a two-day delay
	 * gives the date two days ahead.
	 */
	public static String formatTimeFromNow(Context context, long millis) {
        Date currentTime = new Date(System.currentTimeMillis() + millis);
        return DateFormat.getDateFormat(context).format(currentTime);
    }
	
	public static void cancelAll(Context context) {
		JobScheduler scheduler = getScheduler(context);
		scheduler.cancelAll();
		Log.i(TAG, "Finished All Job Scheduler");
	}
	
	/**
	 * Cancels only when a pending job with that id exists; the log line appears only when nothing
	 * is pending at all, not when other jobs are pending but none matches.
	 */
	public static void cancelJob(Context context, int jobId) {
		JobScheduler scheduler = getScheduler(context);
		List<JobInfo> jobsList = scheduler.getAllPendingJobs();
		if (jobsList.size() > 0) {
            for (JobInfo job : jobsList) {
                if (job.getId() == jobId) {
                    scheduler.cancel(jobId);
                    return;
                }
            }
		} else {
			Log.i(TAG, "No Job found with JobId " + jobId);
		}
	}
	
	/**
	 * Defaults to a persisted job with no extras, no charging requirement and no network
	 * requirement.
	 */
	public static void schedule(Context context,
			Class<?> service, int jobId, long minimumLatency) {
		schedule(context, service, jobId, minimumLatency, true, null);
	}
	
	/**
	 * Queues intent as work for jobId; the job is not persisted, needs no charging, and network
	 * type 0 means no network requirement.
	 */
	public static void enqueueWork(Context context,
				Class<?> service, int jobId, long minimumLatency, Intent intent) {
		ComponentName compName = new ComponentName(context, service);
		JobScheduler scheduler = getScheduler(context);
	    JobWorkItem workItem = new JobWorkItem(intent);
	    if (scheduler != null) {
	    	scheduler.enqueue(buildJobInfo(jobId,  
	    						minimumLatency, compName, false, false, 0, null), workItem);
        }
	}
	
	public static void schedule(Context context,
			Class<?> service, int jobId, long minimumLatency, PersistableBundle bundle) {
		schedule(context, service, jobId, minimumLatency, true, bundle);
	}

	public static void schedule(Context context,
			Class<?> service, int jobId, long minimumLatency,
				boolean isWriteOnDisk, PersistableBundle bundle) {
		schedule(context, service,  jobId, minimumLatency, isWriteOnDisk,
				false, JobInfo.NETWORK_TYPE_NONE, bundle);
	}
	
	public static void schedule(Context context,
			Class<?> service, int jobId, long minimumLatency,
				boolean isWriteOnDisk, boolean isChargingRequired,
				int networkType) {
		schedule(context, service,  jobId, minimumLatency, isWriteOnDisk,
				isChargingRequired, networkType, null);
	}
	
	/**
	 * Logs the planned run time first, then submits; the scheduler is null-checked here, unlike in
	 * cancelAll, cancelJob and hasJob.
	 */
	public static void schedule(Context context,
			Class<?> service, int jobId, long minimumLatency,
				boolean isWriteOnDisk, boolean isChargingRequired,
				int networkType, PersistableBundle bundle) {
		Log2.debug("Scheduled JobService:MMSCommand", "Schedule for Service: " + service.getName() + " Job Id: "
				+ jobId + " at: " + formatScheduledTime(context, minimumLatency));
		ComponentName compName = new ComponentName(context, service);
		JobScheduler scheduler = getScheduler(context);
        if (scheduler != null) {
        	scheduler.schedule(buildJobInfo(jobId,  minimumLatency, compName,
                    isWriteOnDisk, isChargingRequired, networkType, bundle));
        }
	}
	
	/**
	 * Looked up from the application context on every call; the result is not cached.
	 */
	private static JobScheduler getScheduler(Context context) {
		return (JobScheduler) context.getApplicationContext()
				.getSystemService(Context.JOB_SCHEDULER_SERVICE);
	}
	
	/**
	 * Joins the date from formatTimeFromNow with the locale time format, giving "<date> at <time>"
	 * for now plus the latency.
	 */
	public static String formatScheduledTime(Context context, long minimumLatency) {
        java.text.DateFormat timeFormat = DateFormat.getTimeFormat(context);
        return formatTimeFromNow(context, minimumLatency) + " at "
        		+ timeFormat.format(new Date(System.currentTimeMillis() + minimumLatency));
    }
	
	/**
	 * Counts a job only if its id matches and its minimum latency is positive, so a job built with
	 * latency 0, such as a zero-delay enqueueWork job, gives false.
	 */
	public static boolean hasJob(Context context, int jobId) {
		JobScheduler scheduler = getScheduler(context);
		List<JobInfo> jobsList = scheduler.getAllPendingJobs();
		if (jobsList.size() > 0) {
            for (JobInfo job : jobsList) {
                if (job.getId() == jobId&&job.getMinLatencyMillis() > 0) {
                	return true;
                }
            }
		} else {
			Log.i(TAG, "No Job found with JobId " + jobId);
		}
		return false;
	}
}
