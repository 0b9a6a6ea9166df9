package com.zenrivio.csp.internal.base;

import android.content.Context;
import android.content.Intent;

import com.zenrivio.csp.common.api.exception.CspGeneralException;
import com.zenrivio.csp.internal.base.analytics.AnalyticsEvent;
import com.zenrivio.csp.internal.base.analytics.AnalyticsPipe;
import com.zenrivio.csp.internal.base.analytics.AnalyticsProcessor;
import com.zenrivio.csp.internal.base.analytics.AnalyticsTransform;
import com.zenrivio.csp.internal.base.analytics.EventConfig;
import com.zenrivio.csp.internal.base.analytics.EventFormat;
import com.zenrivio.csp.internal.base.analytics.EventRecord;
import com.zenrivio.csp.internal.base.analytics.PolicyResolver;
import com.zenrivio.csp.internal.base.analytics.filter.GeneralFilter;
import com.zenrivio.csp.internal.base.analytics.filter.ModuleFilter;
import com.zenrivio.csp.internal.base.analytics.filter.RawFilter;
import com.zenrivio.csp.internal.base.analytics.filter.RegexFilter;
import com.zenrivio.csp.internal.base.analytics.filter.SemanticsFilter;
import com.zenrivio.csp.internal.base.analytics.filter.SizeRestrictionFilter;
import com.zenrivio.csp.internal.base.analytics.store.EventStore;
import com.zenrivio.csp.internal.base.analytics.store.StagingEventStore;
import com.zenrivio.csp.internal.base.analytics.transform.RawFormatTransform;
import com.zenrivio.csp.internal.base.analytics.transform.SemanticsTransform;
import com.zenrivio.csp.internal.base.analytics.transform.SizeRestrictionTransform;
import com.zenrivio.csp.internal.base.analytics.upload.AppUploadQueue;
import com.zenrivio.csp.internal.base.analytics.upload.UploadTask;
import com.zenrivio.csp.internal.base.device.DataUtils2;
import com.zenrivio.csp.internal.base.device.DeviceUtils;
import com.zenrivio.csp.internal.base.errorexception.ErrorDetails;
import com.zenrivio.csp.internal.base.logging.LogManager;
import com.zenrivio.csp.internal.base.policy.PolicyClient;
import com.zenrivio.csp.internal.base.scheduler.CspScheduledTaskManager;
import com.zenrivio.csp.internal.base.scheduler.TaskScheduler;
import com.zenrivio.csp.internal.constants.ResultHolder;

import java.util.concurrent.LinkedBlockingDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * This class holds the event queue and coordinates the movement from staging store to real store
 *
 */
class AnalyticsModel extends BaseComponent implements AnalyticsProcessor
{
	/**
	 * Owns the in-memory event queue. Events wait in the staging store until their app has a
	 * policy; then they run through the pipes and move to the event store for upload.
	 */
	private static final String TAG = AnalyticsModel.class.getSimpleName();

	Context context = null;
	
	PolicyResolver store;
	AppUploadQueue uploader;
	UploadTask uploadTask;
	
	private Deque<AnalyticsEvent> eventQueue;
	private ArrayList<AnalyticsTransform> pipes;

	private AtomicBoolean initialized = new AtomicBoolean(false);
	private AtomicBoolean enabled = new AtomicBoolean(false);
	
	private ErrorDetails lastPolicy;

    private ExecutorService executor;

    /**
     * All policy refresh related methods are blocked if this is disabled.
     */
	boolean policyRefreshEnabled;
	
	/**
	 * All upload related methods are blocked if this is disabled.
	 */
	boolean uploadEnabled;

	/**
	 * Queue manager including upload and policy refresh
	 * @param platform
	 * @param pr	indicates whether policy refresh is required
	 * @param u	indicates whether uploads are enabled
	 */
	public AnalyticsModel(final Context platform, boolean pr, boolean u)
	{
		context = platform;
		policyRefreshEnabled = pr;
		uploadEnabled = u;

        // for policy refresh
		eventQueue = new LinkedBlockingDeque<AnalyticsEvent>();
		// A single worker runs flushTask, so queue drains never run in parallel with each other.
		executor = Executors.newFixedThreadPool(1);

		store = new PolicyResolver(platform);
		uploader = new AppUploadQueue(platform, store);
		uploadTask = new UploadTask(platform, store);
		
		moduleName = "analyticsmodel";
		componentName = "core";
	}

	/**
	 * Returns true only when the event passed every pipe and was written to the event store; the
	 * caller then hands it to the uploader.
	 */
	private boolean handleEvent(AnalyticsEvent event)
	{
		if( event==null ||
			!DataUtils2.isNonBlank(event.getApplicationId()) ||
			!DataUtils2.isNonBlank(event.getEventType()))
		{
			return false;
		}

		Telemetry telemetry = new Telemetry();
		try
		{
			String appid = event.getApplicationId();
			String eventType = event.getEventType();
			telemetry.setEventContext(appid, componentName, moduleName, "AnalyticsModel.onHandleEvent");		
		
			// No policy for this app and event type yet, so the event is parked in staging;
			// onPolicyRefresh brings it back later.
			EventConfig policy = store.lookup(appid, eventType);
			if(policy==null)
			{
				new StagingEventStore(context).insertEvent(event);
				return false;
			}
			
			// pipes is built on the start5 thread before initialized is set, and scheduleFlush
			// waits for initialized, so it is non-null here.
			for(AnalyticsTransform pipe : pipes)
			{
				pipe.setConfig(policy);
				pipe.setContext(context);
				
				// Pipes already marked, such as the semantics pair run in process or
				// onPolicyRefresh, are not applied twice.
				if(event.isPipeEnabled(pipe.getPipe()))
				{
					continue;
				}
				// The pipe is marked before it runs, so each pipe acts at most once per event,
				// even if the event is handled again.
				event.enablePipe(pipe.getPipe());
				
				if( pipe.isApplicable(event) )
				{
					pipe.applyTransform(event);
				}
				
				// The skip check comes after the transform, so a filter sees the event as already
				// transformed.
				if(pipe.shouldSkip(event))
				{
					// Events of type "instru" from this one app id are dropped without a
					// blocked-event telemetry record; all others are counted.
					if(appid.equalsIgnoreCase("e4924ad0-c513-11e3-be43-ef8523d0c858")
						&& eventType.equalsIgnoreCase("instru")){
						// blocked silently, without reporting telemetry
					}else{
						telemetry.trackNamedEvent("Event_Blocked_by_filter");
					}
					return false;
				}
			}
			
			// Records the second the event left staging for the upload store; the last argument is
			// passed as true.
			event.putParam("csp_stagingtoupload", String.valueOf( DeviceUtils.getUnixTimeSeconds() ), true);
			
			EventStore db = new EventStore(context);
			return db.storeEvent(event);
		}
		finally
		{
			// Flushes on every return path, including the early returns for missing policy and
			// filtered events.
			telemetry.flush();
		}
	}
	
	private void createPipes()
	{
		LogManager.info(TAG, "creating AnalyticsPipes");
		
		// List order is execution order in handleEvent; each filter sits ahead of the transforms
		// that follow it.
		pipes = new ArrayList<AnalyticsTransform>();
		
		pipes.add( new SemanticsFilter() );
		pipes.add( new SemanticsTransform() );
		
		pipes.add( new SizeRestrictionFilter() );
		pipes.add( new SizeRestrictionTransform() );

		pipes.add( new GeneralFilter() );
		pipes.add( new ModuleFilter() );
		pipes.add( new RegexFilter() );
		pipes.add( new RawFilter() );
        pipes.add(new RawFormatTransform());
	}

	/**
	 * On startup, every app that already has a non-blank stored policy gets its staged events
	 * replayed as if its policy had just been refreshed.
	 */
	private void requeuePolicyApps()
	{
		PolicyClient client = new PolicyClient(context, false, true);
		
		for(String id : client.getAppIds()) {
			
			try {
				String p = client.getRawPolicy(id);
				if( DataUtils2.isNonBlank(p) )
				{
					LogManager.info(TAG, "Policy for appId: "+id);
					onPolicyRefresh(id);
				}
			}
			catch(CspGeneralException ex)
			{
				// A failure for one app is logged and the loop moves on to the remaining app ids.
				LogManager.error(TAG, "CspGeneralException occurred in pullingExistingAppsBackToQueue");
			}
		}
	}

    Runnable flushTask = new Runnable()
    {
        @Override
        public void run()
        {
            ArrayList<AnalyticsEvent> uploadable = new ArrayList<AnalyticsEvent>();

            // pop takes from the head, so events pushed by process are handled before those added
            // at the tail by onPolicyRefresh.
            while(eventQueue.size()>0)
            {
                AnalyticsEvent event = eventQueue.pop();
                // Null events and events of unknown format are dropped without being stored.
                if(event!=null && event.getFormat()!=EventFormat.unknown) {
                    LogManager.info(TAG,"analyticsModel handling new event");
                    if(handleEvent(event))
                        uploadable.add(event);
                }
            }
            // The scheduler alarm fires only when the uploader reports that it accepted apps for
            // upload.
            if(uploader.enqueueApps(uploadable)) {
                Intent intent = new Intent(context, CspScheduledTaskManager.class);
                TaskScheduler.getInstance(context).onAlarmIntent(context, intent);
            }
        }
    };

	private void scheduleFlush()
	{
		// Until start5 has enabled the model and the pipes exist, events stay queued; a later call
		// drains them too.
		if(!enabled.get() || !initialized.get() || executor == null || executor.isShutdown())
		{
			return;
		}
		else
		{
            executor.submit(flushTask);
		}
	}
	
	public void onPolicyRefresh(String appid) 
	{
		// When policy refresh is off, staged events stay in staging.
		if(!policyRefreshEnabled) return;
		LogManager.info(TAG, "PolicyRefresh handler for appID: "+appid);

		// trigger service only if needed
		boolean shouldTrigger = uploader.updateFrequency(appid);

		// move items from staging store -> queue
		StagingEventStore store = new StagingEventStore(context);
		ArrayList<AnalyticsEvent> events = store.getEventsForAppId(appid);
		
		if(events==null || events.isEmpty()){
            LogManager.error(TAG,"No action taken as there are no events for appid: "+appid);
			return;
		}
		
		boolean didsomething=false;
		for(AnalyticsEvent event : events){
			// Only the semantics pair runs here; the remaining pipes run in handleEvent, which
			// skips the two marked below.
			AnalyticsTransform filter = new SemanticsFilter();
			if(filter.shouldSkip(event)) continue;

			event.enablePipe(filter.getPipe());
			
			AnalyticsTransform trans = new SemanticsTransform();
			if(trans.isApplicable(event)){
				trans.applyTransform(event);
			}
			
			event.enablePipe(trans.getPipe());
			
			eventQueue.add(event);
			didsomething = true;
		}
		
		// All staged events for the app are deleted, including those the semantics filter
		// rejected.
		store.deleteEventsForAppId(appid);

		if(didsomething)
			scheduleFlush();
        else if(shouldTrigger) { // still trigger periodic alarm if need be
            Intent intent = new Intent(context, CspScheduledTaskManager.class);
            TaskScheduler.getInstance(context).onAlarmIntent(context, intent);
        }
	}

	/**
	 * Runs once: later calls return true straight away. It always returns true. Without policy
	 * refresh, enabled stays false, so process writes events to staging.
	 */
	public boolean start5()
	{
		if(enabled.get()){
			return true;
		}
		EventStore db = new EventStore(context);
		// Events left in the event store by an older version go back through staging so the
		// current pipes are applied to them.
		ArrayList<AnalyticsEvent> items = db.getOldCspEvents();
		if(items!=null && !items.isEmpty())
		{
			LogManager.info(TAG, "Moving old version csp events back to Staging count:" + items.size());
			StagingEventStore st = new StagingEventStore(context);
			st.insertEvents(items);
			db.deleteOldCspEvents();
		}
		
		if(uploadEnabled)
		{
			uploader.initialize();
		}
		
		if(policyRefreshEnabled){
	        enabled.set(true);
	        (new Thread(new Runnable() {
				@Override
				public void run() {
					createPipes();
					requeuePolicyApps();
					initialized.set(true);
				}
			})).start();
		}
		return true;
	}
	
	@Override
	public boolean process(AnalyticsEvent event)
	{
		// The semantics pair runs on the caller's thread; marking both pipes keeps handleEvent
		// from repeating them.
		AnalyticsTransform filter = new SemanticsFilter();
		if(filter.shouldSkip(event))
		{
			LogManager.error(TAG,"Event blocked in semantics filter");
			return false;
		}
		
		event.enablePipe(AnalyticsPipe.SEMANTICS_FILTER);
		
		AnalyticsTransform trans = new SemanticsTransform();
		if(trans.isApplicable(event)){
			trans.applyTransform(event);
		}
		event.enablePipe(AnalyticsPipe.SEMANTICS_TRANSFORM);
		
		// While enabled the event is queued for the worker; otherwise it waits in staging for a
		// later policy refresh.
		if(enabled.get())
		{
			eventQueue.push(event);
			scheduleFlush();
			return true;
		}else{
			LogManager.info(TAG,"queue service is disabled.so move to store directly");
			StagingEventStore st = new StagingEventStore(context);
			return st.insertEvent(event);
		}
	}

	/*** Uploader implementation */

	@Override
	public boolean processRecord(EventRecord record)
	{
		// The last upload time moves only on a true value. The returned flag is reported
		// separately, and the last error is always replaced.
		ResultHolder<Boolean> s = uploadTask.uploadEvents(record);
		if(s.getValue()!=null && s.getValue())
		{
			uploader.updateLastUploadTime(record);
		}
		
		lastPolicy = uploadTask.getLastError();
		
		return s.getFlag();
	}

	public void disable()
	{
		// Stops queueing: from here on, process writes events to staging instead.
		enabled.set(false);
		uploader.reset();
	}

	@Override
	public EventRecord getRecord()
	{
		return uploader.getNextApp();
	}
	
	@Override
	public ErrorDetails getError() {
		return lastPolicy;
	}

}
