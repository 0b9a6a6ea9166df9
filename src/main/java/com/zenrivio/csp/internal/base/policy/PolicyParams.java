/*
 * Carries the device and app identity tied to a stored policy (device type, app id, OS, location,
 * affiliate id, policy version and id, plus extra key-value info). toJson and loadFromJson use the
 * same JSON key names, so output from one can be read back by the other. Failures give null or
 * false instead of throwing.
 */
package com.zenrivio.csp.internal.base.policy;

import java.util.HashMap;

import com.zenrivio.csp.internal.base.device.DataUtils2;
import com.zenrivio.csp.internal.base.json.JsonExtractor;
import com.zenrivio.csp.internal.base.logging.LogManager;

import org.json.JSONException;
import org.json.JSONObject;

public class PolicyParams {

	private static final String TAG = PolicyParams.class.getSimpleName();

	private String deviceType;
	private String appId;
	private String deviceOs;
	private String location;
	private String affiliateId;
	private String policyVersion;
	private String policyId;
	private HashMap<String, String> additionalInfo;

	public String getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getDeviceOs() {
		return deviceOs;
	}

	public void setDeviceOs(String deviceOs) {
		this.deviceOs = deviceOs;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String toJson() {
		String res = null;

		try {
			JSONObject jsonobj = new JSONObject();

			jsonobj.put("device_type", deviceType);
			jsonobj.put("app_id", appId);
			jsonobj.put("device_os", deviceOs);
			jsonobj.put("location", location);
			// The affiliate id is written under "affid", matching the key loadFromJson reads.
			jsonobj.put("affid", affiliateId);
			jsonobj.put("policy_version", policyVersion);
			jsonobj.put("policy_id", policyId);

			// additional_info is written only when the map is non-null, with each entry copied
			// into a nested object.
			if (additionalInfo != null) {
				JSONObject additionalInfoObj = new JSONObject();
				for (String key : additionalInfo.keySet()) {
					additionalInfoObj.put(key, additionalInfo.get(key));
				}
				jsonobj.put("additional_info", additionalInfoObj);
			}

			res = jsonobj.toString();
		} catch (JSONException je) {
		}
		// Null if a JSONException occurred.
		return res;

	}

	public boolean loadFromJson(String json) {

		boolean res = false;
		JsonExtractor jhelper = createParser();

		// Null or empty input returns false and leaves every field unchanged.
		if (json != null && !json.isEmpty()) {

			try {

				jhelper.loadJson(json, false);

				deviceType = jhelper.removeString("device_type");
				appId = jhelper.removeString("app_id");
				deviceOs = jhelper.removeString("device_os");
				location = jhelper.removeString("location");
				affiliateId = jhelper.removeString("affid");
				policyVersion = jhelper.removeString("policy_version");
				policyId = jhelper.removeString("policy_id");

				additionalInfo = jhelper.getStringMap("additional_info", false);
				additionalInfo = DataUtils2.toLowerCaseKeys(additionalInfo);

				// True only after every field was read; after an exception, fields read before it
				// keep their new values.
				res = true;

			} catch (Exception ex) {
				LogManager.error(TAG, "Exception in load :" + ex.getMessage());
			}
		}

		return res;

	}

	public JsonExtractor createParser() {
		return new JsonExtractor();
	}
}
