/*
 * Keeps telemetry aggregates in an in-memory LRU cache keyed by EventKey, folds each recorded
 * event into its aggregate, and moves the aggregates through TelemetryStore2 for upload.
 * recordEvent and recordSimpleEvent update the cache, and persistCache writes a snapshot to
 * storage and empties the cache when the write succeeds. uploadTelemetry persists, loads
 * everything stored, merges aggregates with equal keys, clears storage and sends each merged
 * aggregate. One fair reentrant lock guards this work, and because it is reentrant,
 * uploadTelemetry can call persistCache and parseEvents while already holding it.
 */
package com.zenrivio.csp.internal.base.telemetry;

import android.app.ActivityManager;
import android.content.Context;
import android.support.v4.util.LruCache;

import com.zenrivio.csp.internal.base.device.DataUtils2;
import com.zenrivio.csp.internal.base.device.DeviceUtils;
import com.zenrivio.csp.internal.base.logging.LogManager;
import com.zenrivio.csp.internal.constants.ResultHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

public class TelemetryStore {
	private LruCache<EventKey, TelemetryEvent> cache;
	private static final String TAG = TelemetryStore.class.getSimpleName();
	private Context context;

	private ReentrantLock lock = new ReentrantLock(true);

	public TelemetryStore(Context context) {
		this.context = context;
		// Get memory class of this device, exceeding this amount will throw an
		// OutOfMemory exception.
		final int memClass = ((ActivityManager)context.getApplicationContext()
				.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();

		// Use 1/32th of the available memory for this memory cache.
		final int cacheSize = 1024 * 1024 * memClass / 32;

		// For a memory class of 64, the limit passed is 1024*1024*64/32 = 2,097,152.
		cache = new LruCache<EventKey, TelemetryEvent>(cacheSize);
	}

	/**
	 * Rebuilds aggregates from stored JSON strings and merges those that share a key; strings that
	 * fail to load are skipped.
	 */
	private HashMap<EventKey, TelemetryEvent> parseEvents(
			ArrayList<String> events) {
		lock.lock();
		HashMap<EventKey, TelemetryEvent> eventsMap = null;

		try {
			eventsMap = new HashMap<EventKey, TelemetryEvent>();
			if (events != null) {
				for (String event : events) {
					TelemetryEvent eventObject = new TelemetryEvent();
					if (eventObject.loadFromJson(event)) {
						EventKey key = new EventKey();
						key.setOrigin(eventObject.getOrigin());
						key.setBucketId(eventObject.getBucketId());
						key.setEventName(eventObject.getEventName());

						// Only total, success, timetakenms and sizeinBytes are merged. Each
						// duplicate's average enters as a single sample: an old sum of 40 over 4
						// plus a duplicate averaging 20 becomes 60 over 5, an average of 12. Other
						// fields of the first aggregate seen are kept.
						if (eventsMap.containsKey(key)) {
							TelemetryEvent oldEvent = eventsMap.get(key);
							// merge numeric counters of the duplicate event
							Long numerCounter = eventObject.getNumericCounter("total");
							if (numerCounter != null) {
								oldEvent.addToCounter("total", numerCounter.longValue());
							}

							numerCounter = eventObject.getNumericCounter("success");
							if (numerCounter != null) {
								oldEvent.addToCounter("success", numerCounter.longValue());
							}
						
							// merge average counters of the duplicate event
							TelemetryEvent.AverageCounter avgCounter = eventObject.getAvgCounter("timetakenms"); 
							
							if (avgCounter != null) {
								oldEvent.recordAverage("timetakenms", avgCounter.getAverage());
							}
							
							avgCounter = eventObject.getAvgCounter("sizeinBytes"); 
							
							if (avgCounter != null) {
								oldEvent.recordAverage("sizeinBytes", avgCounter.getAverage());
							}
							
							String lastEvent = eventObject.getLastActiveEvent();
							// A later event's non-empty parameters replace the last active event.
							if (lastEvent != null && !lastEvent.isEmpty()) {
								oldEvent.setLastActiveEvent(lastEvent);
							}

							eventsMap.put(key, oldEvent);
						} else {
							eventsMap.put(key, eventObject);
						}
					}
				}
			}
		} finally {
			lock.unlock();
		}

		return eventsMap;
	}

	public ResultHolder<Long> recordSimpleEvent(EventOrigin origin, EventMetadata metaData) {
		ResultHolder<Long> resultHolder = new ResultHolder<Long>();
		Long total = 0l;
		// Incomplete input returns the holder without setting its flag or value.
		if (origin == null || metaData == null || metaData.getType() == null || metaData.getType().isEmpty())
			return resultHolder;
		
		try {
			lock.lock();
			
			EventKey key = new EventKey();
			key.setOrigin(origin);
			key.setEventName(metaData.getType());
			// The bucket comes from the metadata name read as a seconds timestamp; if it is not
			// numeric, the bucket is empty and the event is dropped below.
			key.setBucketId(TelemetryEvent.toBucketId(metaData.getName()));
			

			if (key.getBucketId() == null || key.getBucketId().isEmpty()) {
				return resultHolder;
			}

			TelemetryEvent event = cache.get(key);
			if (event == null) {
				// A new aggregate is stamped with the current time and gets its own bucket from
				// that time; its type is taken from the metadata bucket id.
				event = new TelemetryEvent();
				event.setCreationTimeStamp(DeviceUtils.getUnixTimeString());
				event.setBucketId(TelemetryEvent.toBucketId(event
						.getCreationTimeStamp()));
				event.setOrigin(key.getOrigin());
				event.setEventName(key.getEventName());
				event.setEventType(metaData.getBucketId());
			}

			// update event params accordingly
			total = event.addToCounter("total", 1);
			
			// A flushed event counts as a success and feeds getStartTimestamp into timetakenms and
			// getEndTimestamp into sizeinBytes; otherwise success gets 0 so the counter exists.
			if (metaData.isFlushed()) {
				event.addToCounter("success", 1);
				
				event.recordAverage("timetakenms", metaData.getStartTimestamp());
				event.recordAverage("sizeinBytes", metaData.getEndTimestamp());
			} else {
				event.addToCounter("success", 0);
			}
			
			event.setLastActiveEvent(DataUtils2.mapToJson(metaData.getProperties()));

			// save to the cache
			cache.put(key, event);
		} finally {
			lock.unlock();
		}

		// Reached only after the cache update; value is the aggregate's new total.
		resultHolder.setFlag(true);
		resultHolder.setValue(total);

		return resultHolder;

	}
	
	public ResultHolder<Long> recordEvent(EventOrigin origin, RawEvent rawEvent) {
		ResultHolder<Long> resultHolder = new ResultHolder<Long>();
		Long total = 0l;
		if (origin == null || rawEvent == null || rawEvent.getName() == null || rawEvent.getName().isEmpty())
			return resultHolder;
		
		try {
			lock.lock();
			
			EventKey key = new EventKey();
			key.setOrigin(origin);
			key.setEventName(rawEvent.getName());
			key.setBucketId(TelemetryEvent.toBucketId(rawEvent.getTimestamp()));
			

			if (key.getBucketId() == null || key.getBucketId().isEmpty()) {
				return resultHolder;
			}

			TelemetryEvent event = cache.get(key);
			if (event == null) {
				event = new TelemetryEvent();
				event.setCreationTimeStamp(DeviceUtils.getUnixTimeString());
				event.setBucketId(TelemetryEvent.toBucketId(event
						.getCreationTimeStamp()));
				event.setOrigin(key.getOrigin());
				event.setEventName(key.getEventName());
				event.setEventType(rawEvent.getType());
			}

			// update event params accordingly
			total = event.addToCounter("total", 1);
			
			// Types are compared ignoring case. Binary events count a success only when is_success
			// is exactly 1, and other types leave success untouched.
			if (rawEvent.getType() != null && rawEvent.getType().equalsIgnoreCase("binary")) {
				String isSuccess = DataUtils2.safeGet(rawEvent.getParameters(), "is_success");
				
				if (isSuccess != null && isSuccess.equals("1"))
					event.addToCounter("success", 1);
				else {
					event.addToCounter("success", 0);
				}
			}
			
			if (rawEvent.getType() != null && rawEvent.getType().equalsIgnoreCase("timed")) {
				String timeTaken = DataUtils2.safeGet(rawEvent.getParameters(), "time_taken");
				
				if (timeTaken != null && !timeTaken.isEmpty()) {
					// A non-numeric time_taken makes Long.valueOf throw out of this method; the
					// finally block still releases the lock.
					event.recordAverage("timetakenms", Long.valueOf(timeTaken));
				}
			} 
			
			event.setLastActiveEvent(DataUtils2.mapToJson(rawEvent.getParameters()));
		
			// save to the cache
			cache.put(key, event);
		} finally {
			lock.unlock();
		}

		resultHolder.setFlag(true);
		resultHolder.setValue(total);

		return resultHolder;

	}

	/**
	 * Performs no setup; it only logs and reports success.
	 */
	public boolean initModel() {
		LogManager.info(TAG, "Init aggregation model");
		return true;
	}

	public void saveCache() {
		persistCache();
	}

	public boolean uploadTelemetry() {
		LogManager.info(TAG, "upload telemetry store to instru event");
		try {
			lock.lock();
			// Persisting first moves the in-memory aggregates into storage, so they are uploaded
			// together with earlier stored ones.
			persistCache();

			TelemetryStore2 store = createStorage();
			ArrayList<String> eventList = store.loadEvents();
			HashMap<EventKey, TelemetryEvent> events = parseEvents(eventList);
			LogManager
					.info(TAG,
							"clearing telemetry store as they r copied to memory events map");
			// Storage is cleared before sending, so after this point the parsed aggregates exist
			// only in the events map.
			store.clearEvents();
			if (events == null || events.isEmpty()) {
				LogManager.info(TAG, "No telemetry events to upload");
				return false;
			}

			for (TelemetryEvent event : events.values()) {
				EventReporter reporter = new EventReporter(context);
				reporter.sendAggregate(event);
			}
		} finally {
			lock.unlock();
		}
		return true;
	}

	public boolean persistCache() {
		try {
			lock.lock();
			// An empty cache skips storage, and the method returns true on every path, even when
			// storing fails.
			if (cache.size() == 0) {
				return true;
			}

			Map<EventKey, TelemetryEvent> events = cache.snapshot();
			ArrayList<String> eventsJson = new ArrayList<String>();
			for (TelemetryEvent event : events.values()) {
				eventsJson.add(event.toJSON().toString());
			}
			
			// Built directly instead of through createStorage, so overriding createStorage does
			// not redirect writes made here.
			TelemetryStore2 store = new TelemetryStore2(context);
			boolean flag = store.storeEvents(eventsJson);
			
			// The cache is emptied only after a successful write, so a failed write keeps the
			// aggregates for the next attempt.
			if (flag) {
				cache.evictAll();
			}
		} finally {
			lock.unlock();
		}
		return true;
	}
	
	protected TelemetryStore2 createStorage() {
		return new TelemetryStore2(context);
	}
}
