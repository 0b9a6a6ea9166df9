package com.zenrivio.csp.internal.base;

import android.content.Context;

import com.zenrivio.csp.internal.base.eventcache.EventListener;
import com.zenrivio.csp.internal.base.logging.LogManager;
import com.zenrivio.csp.internal.base.telemetry.EventBatch;
import com.zenrivio.csp.internal.base.telemetry.EventSink;
import com.zenrivio.csp.internal.base.telemetry.RawEvent;
import com.zenrivio.csp.internal.base.telemetry.TelemetryEventHandler;
import com.zenrivio.csp.internal.base.telemetry.TelemetryStore;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Telemetry event sink - queues event batches and hands them to the telemetry event handler
 *
 */
class TelemetryDispatcher implements EventSink
{
	/**
	 * Single-worker sink: submit queues batches, and the worker hands each batch's metadata and
	 * then its events to TelemetryEventHandler.
	 */
	private static final String TAG = TelemetryDispatcher.class.getSimpleName();

	// Singleton Pattern
	private static volatile TelemetryDispatcher instance = null;
	
	private Context context;
	private EventListener config;

	private TelemetryStore store;
	private TelemetryEventHandler sender;

    private ExecutorService executor;
    private Deque<EventBatch> pending;

	private AtomicBoolean ready = new AtomicBoolean(false);

	private TelemetryDispatcher(final Context c, EventListener settings)
	{
		this.context = c;
		this.config = settings;

		pending = new ArrayDeque<EventBatch>();
		executor = Executors.newFixedThreadPool(1);

		boolean ok = initialize();
		// initialize always returns true, so ready is set as soon as construction completes.
		ready.set(ok);
	}
	
	/**
	 * Returns null for a null context. Only the first call's settings are used; later settings are
	 * ignored.
	 */
	public static TelemetryDispatcher getInstance(final Context context, EventListener settings)
    {
        if (context == null) {
            return null;
        }

        if (instance == null) {
            synchronized (TelemetryDispatcher.class) {
                if (instance == null) {
                    instance = new TelemetryDispatcher(context, settings);
                }
            }
        }
        return instance;
    }

    public boolean initialize()
    {
        store = new TelemetryStore(context);
		store.initModel();
		sender = new TelemetryEventHandler(context, store);
		sender.register(config);
		return true;
	}
	
	/**
	 * Each submit schedules one drain, and a drain takes every batch present, so later drains can
	 * find the deque empty.
	 */
	Runnable drainTask = new Runnable()
    {
        @Override
        public void run()
        {
            while(pending.size()>0)
            {
                EventBatch batch = pending.pop();
                // Null batches are skipped.
                if(batch==null) continue;

                sender.handleSimpleEvent(batch.getOrigin(), batch.getMetadata());

                for(RawEvent event : batch.getEvents())
                {
                    sender.routeEvent(batch.getOrigin(), event);
                }
            }
        }
    };
	
	@Override
	public boolean submit(EventBatch event) {
		if (ready.get())
		{
			pending.push(event);
            if (executor != null && !executor.isShutdown())
            {
                executor.submit(drainTask);
            }
			return true;
		} else {
			return false;
		}
	}


	@Override
	public boolean isEnabled() {
		// Saves the cache, unloads the sender, discards batches not yet drained and shuts the
		// worker down; ready is left unchanged.
		if (ready.get()) {
			store.saveCache();
			sender.unload();

            pending.clear();
			if (executor != null && !executor.isShutdown()) executor.shutdown();

			return true;
		} else {
			return false;
		}
	}
	
	@Override
	public boolean isReady() 
	{
		// Uploads events held in the telemetry store and returns its result.
		LogManager.info(TAG, "uploadinng telemtry store events");
		return store.uploadTelemetry();
	}

	@Override
	public boolean canSend()
	{
		// Writes in-memory telemetry items to the database and returns the store's result.
		LogManager.info(TAG, "Syncing memory items to DB");
		return store.persistCache();
	}

}
