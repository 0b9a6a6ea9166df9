/*
 * Converts between cloud JSON and app lists: parseApps turns a response holding an apps array into
 * CloudAppInfo objects, and buildRequestJson builds the request body listing installed packages
 * with their versions plus the device and caller identifiers.
 */
package com.zenrivio.batteryadvisor.clouddata;

import android.content.Context;
import android.provider.Settings;

import com.zenrivio.android.diagnostics.Log2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudJsonFormat {
	/**
	 * Transform json to CloudAppInfoList
	 */
	public static List<CloudAppInfo> parseApps(Context context, String str) {
		// One timestamp is taken up front, so every app from the same response gets the same time.
		long now = System.currentTimeMillis();
		List<CloudAppInfo> list = new ArrayList<CloudAppInfo>();
		try {
			JSONObject jsonObj = new JSONObject(str);
			JSONArray jsonArr = jsonObj.getJSONArray("apps");
			int len = jsonArr.length();
			for (int i = 0; i < len; i++) {
				JSONObject obj = jsonArr.getJSONObject(i);
				CloudAppInfo app = new CloudAppInfo();
				// Entries whose respCode is 204 are skipped before any other field is read, so
				// they need not carry mean, stdDev or the rest.
				if (obj.getInt("respCode") == 204) {
					continue;
				}
				app.setMeanDelta(obj.getDouble("mean"));
				app.setDeltaStdDev(obj.getDouble("stdDev"));
				app.setPackageName(obj.getString("pack"));
				app.setVersion(obj.getInt("ver"));
				app.setRating(obj.getDouble("rating"));
				app.setTime(now);
				list.add(app);
			}
		} catch (JSONException e) {
			// A JSONException ends parsing, but the apps collected so far are still returned; a
			// missing apps array gives an empty list.
			Log2.debug("JsonFormat", "jsonToObj", e);
		}
		return list;
	}

	public static JSONObject buildRequestJson(Context context, List<InstalledApp> list) {
		Iterator<InstalledApp> iterator = list.iterator();
		JSONObject requestJSON = new JSONObject();
		JSONArray arrayJSON = new JSONArray();
		try {
			for (int i = 0; iterator.hasNext(); ++i) {
				InstalledApp item = iterator.next();
				JSONObject itemJSON = new JSONObject();
				itemJSON.put("pack", item.getPackageName());
				itemJSON.put("ver", item.getVersion());
				if (itemJSON != null) {
					// Each item goes at index i, keeping the iterator's order in the array.
					arrayJSON.put(i, itemJSON);
				}
			}
			requestJSON.put("apps", arrayJSON);
			// deviceid is the platform's ANDROID_ID secure setting and cname is this app's package
			// name.
			requestJSON.put("deviceid", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
			requestJSON.put("cname", context.getPackageName());
		} catch (JSONException e) {
			// On a JSONException the partly filled object is still returned and logged.
			Log2.debug("JsonFormat", "getJSON", e);
		}
		if (Log2.isLoggable("JsonFormat", 0)) {
			Log2.debug("JsonFormat", requestJSON.toString());
		}
		return requestJSON;
	}
}
