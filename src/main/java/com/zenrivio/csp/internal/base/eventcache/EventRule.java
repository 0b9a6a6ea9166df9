/*
 * Holds one event rule read from a JSON string by load.
 */
package com.zenrivio.csp.internal.base.eventcache;

import com.zenrivio.csp.internal.base.json.JsonExtractor;
import com.zenrivio.csp.internal.base.logging.LogManager;

/**
 * Event rule loaded from JSON: category, event id, intent filter and event app id.
 */
public class EventRule {

	private String eventAppId;
	private String eventId;
	private String eventCategory;
	private String intentFilter;
	private static final String tag = EventRule.class.getSimpleName();

	public String getIntentFilter() {
		// Returns an empty string in place of null, including before load or when the field was
		// absent.
		return intentFilter == null ? "" : intentFilter;
	}

	/**
	 * Load.
	 * @param json
	 *            the json
	 * @return true, if successful
	 */
	public boolean load(String json) {
		boolean result = true;
		JsonExtractor parser = createKeyValueParser();

		try {
			// Any exception makes load return false. Fields read before the failure keep their new
			// values, and the rest keep their old ones.
			parser.loadJson(json, false);
			eventCategory = parser.extractString("eventcategory", true, false, false);
			eventId = parser.extractString("eventid", true, false, false);
			intentFilter = parser.extractString("intent_filter", false, false, false);
			eventAppId = parser.removeString("eventappid");
		} catch (Exception ex) {
			LogManager.error(tag, "Exception in load :" + ex.getMessage());
			result = false;
		}
		return result;
	}

	protected JsonExtractor createKeyValueParser() {
		return new JsonExtractor();
	}
}
