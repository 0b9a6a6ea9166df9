package com.zenrivio.android.gti.report;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This interface defines how to populate rating data from JSON.
 */
public interface RatingData {
	/**
	 * Fills fields from one server answer object and throws on a malformed category list.
	 */
	void populate(JSONObject json) throws JSONException ;
	
	void setFlagged(boolean flagged);
}
