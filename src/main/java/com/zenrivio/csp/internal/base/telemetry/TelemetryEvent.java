/*
 * Holds one aggregate of telemetry events: named long counters, named running averages, the
 * origin, name, type, day bucket and the last event's parameters as JSON. Callers update it with
 * addToCounter and recordAverage. toJSON and loadFromJson convert it to and from the same key
 * layout, so a persisted aggregate can be rebuilt and merged. Both counter maps stay null until
 * their first update, and the getters return null for names never recorded.
 */
package com.zenrivio.csp.internal.base.telemetry;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import com.zenrivio.csp.internal.base.json.JsonExtractor;
import com.zenrivio.csp.internal.base.logging.LogManager;

class TelemetryEvent {

	private static final String TAG = TelemetryEvent.class.getSimpleName();
	private EventOrigin origin;
	private String eventName;
	private String eventType;
	private HashMap<String, Long> numericCounters;
	private HashMap<String, AverageCounter> avgCounters;
	private String bucketId;
	private String creationTimeStamp;
	private String lastActiveEvent;

	/**
	 * Running average kept as a sum of samples and a sample count; the class is non-static, so
	 * instances are created through an enclosing event, as createAverageCounter does.
	 */
	public class AverageCounter {
		double numerator = 0;
		double denominator = 0;

		public double getNumerator() {
			return numerator;
		}

		public void setNumerator(double numerator) {
			this.numerator = numerator;
		}

		/**
		 * Reads back the numerator and denominator written by toJSON; on any failure it logs and
		 * returns false, and the caller then drops the counter.
		 */
		public boolean loadFromJson(String aggrJson) {
			boolean result = false;
			JsonExtractor parser = createParser();
			try {
				parser.loadJson(aggrJson, false);
				numerator  = parser.getDouble("numerator", false, false);
				denominator = parser.getDouble("denominator", false, false);
				result = true;

			} catch (Exception exp) {
				LogManager.error(TAG, "Exception in load :"
						+ exp.getMessage());
			}
			return result;
		}

		public double getDenominator() {
			return denominator;
		}

		public void setDenominator(double denominator) {
			this.denominator = denominator;
		}

		/**
		 * A count of zero gives 0.0 instead of dividing; for example, a sum of 300 over 3 samples
		 * gives 100.
		 */
		public double getAverage() {
			if (denominator <= 0)
				return 0.0;
			return  numerator/denominator;
		}

		public JSONObject toJSON() {
			JSONObject json = createJsonObject();
			try {
				json.put("numerator", numerator);
				json.put("denominator", denominator);
			} catch (JSONException e) {
				LogManager.error(TAG, "Exception in toJSON " + e.getMessage());
			}
			return json;
		}

	}

	/**
	 * The timestamp is in seconds since the epoch. It is scaled to milliseconds and formatted as
	 * year, month and day in the device's default time zone, so events from the same local day
	 * share a bucket. Null or non-numeric input yields the empty string, which the store treats as
	 * a reason to drop the event.
	 */
	public static String toBucketId(String timestamp) {
		String bucketId;

		try {
			long nmbrTimeStamp = Long.parseLong(timestamp);
			Date date = new Date(nmbrTimeStamp * 1000L);
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd");
			bucketId = simpleDateFormat.format(date);

			return bucketId;
		} catch (NumberFormatException nfe) {
			LogManager.error(TAG,
					"NumberFormatException in getBucketId :" + nfe.getMessage());
		} catch (Exception exp) {
			LogManager.error(TAG, "Exception in getBucketId :" + exp.getMessage());
		}
		return "";
	}

	/**
	 * Adds value as one more sample and returns the new average; recording 10 and then 20 under
	 * one name leaves a sum of 30 over 2 and returns 15.
	 */
	public double recordAverage(String counterName, double value) {
		AverageCounter counter = null;
		if (avgCounters == null) {
			avgCounters = new HashMap<String, TelemetryEvent.AverageCounter>();
		}

		if (avgCounters != null && avgCounters.containsKey(counterName)) {
			counter = avgCounters.get(counterName);
		}

		if (counter == null) {
			counter = new AverageCounter();
		}
		counter.setNumerator(counter.getNumerator() + value);
		counter.setDenominator(counter.getDenominator() + 1);

		avgCounters.put(counterName, counter);

		return counter.getAverage();
	}

	/**
	 * Adds value to the named counter, starting from 0, and returns the new total. Adding 0 still
	 * creates the entry, which callers use so that a success counter exists even with no
	 * successes.
	 */
	public long addToCounter(String counterName, long value) {
		long actualVal = 0;
		if (numericCounters == null) {
			numericCounters = new HashMap<String, Long>();
		}

		if (numericCounters.containsKey(counterName)) {
			actualVal = numericCounters.get(counterName);
		}

		actualVal += value;
		numericCounters.put(counterName, actualVal);
		return actualVal;
	}

	public String getEventName() {
		return this.eventName;
	}

	public void setOrigin(EventOrigin origin) {
		this.origin = origin;
	}

	public void setEventName(String eventName) {
		this.eventName = eventName;
	}

	public String getEventType() {
		return this.eventType;
	}

	public void setEventType(String eventType) {
		this.eventType = eventType;
	}

	public EventOrigin getOrigin() {
		return this.origin;
	}

	public Long getNumericCounter(String name) {
		if (numericCounters == null || !numericCounters.containsKey(name)) {
			return null;
		}
		return numericCounters.get(name);
	}

	public AverageCounter getAvgCounter(String name) {
		if (avgCounters == null || !avgCounters.containsKey(name)) {
			return null;
		}
		return avgCounters.get(name);
	}

	public String getBucketId() {
		return bucketId;
	}

	public String getCreationTimeStamp() {
		return creationTimeStamp;
	}

	public void setBucketId(String id) {
		bucketId = id;
	}

	public String getLastActiveEvent() {
		return lastActiveEvent;
	}

	public void setCreationTimeStamp(String timestamp) {
		this.creationTimeStamp = timestamp;
	}

	/**
	 * Field names here must match those read in loadFromJson; the origin version is written under
	 * origin_location and read back from it. Empty counter maps are left out entirely, and each
	 * average counter is nested as its numerator and denominator rather than its average. A
	 * JSONException is logged and the partly filled object is returned.
	 */
	public JSONObject toJSON() {
		JSONObject json = createJsonObject();
		try {
			json.put("type", eventType);
			json.put("name", eventName);
			json.put("origin_component",
					(origin == null) ? null : origin.getComponent());
			json.put("origin_location",
					(origin == null) ? null : origin.getVersion());
			json.put("origin_appid",
					(origin == null) ? null : origin.getAppId());
			json.put("origin_module", (origin == null) ? null : origin.getModule());
			json.put("bucketId", bucketId);
			json.put("creationTimeStamp", creationTimeStamp);
			json.put("lastActiveEvent", lastActiveEvent);

			if (numericCounters != null && numericCounters.size() > 0) {
				JSONObject numericCountersJson = new JSONObject();
				for (String key : numericCounters.keySet()) {
					numericCountersJson.put(key, numericCounters.get(key));
				}
				json.put("numericCounters", numericCountersJson);
			}

			if (avgCounters != null && avgCounters.size() > 0) {
				JSONObject avgCountersjson = new JSONObject();
				for (String key : avgCounters.keySet()) {
					avgCountersjson.put(key, avgCounters.get(key).toJSON());
				}
				json.put("avgcounters", avgCountersjson);
			}
		} catch (JSONException ex) {
			LogManager.error(TAG, "Exception in toJSON " + ex.getMessage());
		}

		return json;
	}

	public void setLastActiveEvent(String eventJSON) {
		this.lastActiveEvent = eventJSON;
	}

	/**
	 * Parser, JSON object and average counter creation go through these instance methods so that a
	 * subclass can substitute its own.
	 */
	public JsonExtractor createParser() {
		return new JsonExtractor();
	}

	public JSONObject createJsonObject() {
		return new JSONObject();
	}

	/**
	 * Fields are assigned one by one, so when parsing fails part way the event keeps whatever was
	 * set before the failure and false is returned. A fresh origin is built even when the origin
	 * keys are absent.
	 */
	public boolean loadFromJson(String eventJson) {
		boolean result = false;
		JsonExtractor parser = createParser();
		try {
			parser.loadJson(eventJson, false);

			this.eventType = parser.removeString("type");
			this.eventName = parser.removeString("name");

			this.origin = new EventOrigin();
			
			this.origin.setModule(parser.removeString("origin_module"));
			this.origin.setComponent(parser.removeString("origin_component"));
			this.origin.setVersion(parser.removeString("origin_location"));
			this.origin.setAppId(parser.removeString("origin_appid"));

			this.bucketId = parser.removeString("bucketId");
			this.creationTimeStamp = parser.removeString("creationTimeStamp");
			this.lastActiveEvent = parser.removeString("lastActiveEvent");
			this.numericCounters = parser.getLongMap("numericCounters", false);
			
			 HashMap<String, String> avgcounters = parser.getStringMap("avgcounters", false);

			 // Average counters that fail to load are skipped instead of failing the whole event.
			 if(avgcounters != null && avgcounters.size() > 0) {
				 avgCounters = new HashMap<String, TelemetryEvent.AverageCounter>();
				 for(String key : avgcounters.keySet()) {
					 AverageCounter avgCtr = createAverageCounter();
					 if(avgCtr.loadFromJson(avgcounters.get(key))) {
						 avgCounters.put(key, avgCtr);
					 }
				 }
			 }
			
			result = true;
		} catch (Exception exp) {
			LogManager.error(TAG, "Exception in load :" + exp.getMessage());
		}

		return result;
	}

	public AverageCounter createAverageCounter() {
		return new AverageCounter();
	}
}
