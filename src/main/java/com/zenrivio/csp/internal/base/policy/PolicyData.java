/*
 * Holds one parsed policy (id, version and a PolicySettings built from its general settings) and
 * derives per-event-type analytics configurations from those settings. loadFromJson parses the
 * policy JSON, keeps earlier top-level general settings the new ones lack, and swaps in a fresh
 * PolicySettings. getAnalytics, under a lock shared by all instances, builds the per-event map
 * only while it is empty and returns the matching EventConfig or a default. buildEventTypes must
 * run before configureAnalytics, because it writes the per-event keys that lookupSetting later
 * reads. toJson writes id, version and general settings back out.
 */
package com.zenrivio.csp.internal.base.policy;

import com.zenrivio.csp.internal.base.analytics.EventConfig;
import com.zenrivio.csp.internal.base.analytics.upload.ECSPAnalytics;
import com.zenrivio.csp.internal.base.device.DataUtils2;
import com.zenrivio.csp.internal.base.json.JsonExtractor;
import com.zenrivio.csp.internal.base.logging.LogManager;
import com.zenrivio.csp.internal.base.settings.AppConfigPlaceholder;
import com.zenrivio.csp.internal.constants.ServerNames;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

public class PolicyData {

	private static final String TAG = AppConfigPlaceholder.class.getSimpleName();
	/**
	 * Static and fair, so every PolicyData instance shares it and waiting threads get it in
	 * arrival order; it guards building and reading analyticsByAppId in getAnalytics.
	 */
	private static ReentrantLock lock = new ReentrantLock(true);
	private String policyId;
	private String policyVersion;
	private PolicySettings params;

	/**
	 * Keyed by event type name such as "log"; an empty map means the configs have not been built
	 * yet, and loadFromJson does not clear it.
	 */
	HashMap<String, EventConfig> analyticsByAppId = new HashMap<>();
	/**
	 * Returned by getAnalytics for any event type missing from analyticsByAppId, and replaced when
	 * that map is built.
	 */
	EventConfig defaultAnalytics = new EventConfig();

	/**
	 * Only top-level keys are merged: keys in both inputs keep the new value, and nested objects
	 * are not combined. Example: old {"a":1,"b":2} and new {"b":3} give {"b":3,"a":1}. A parse
	 * failure is logged and returns null, which loadFromJson treats as "use the new settings
	 * unmerged".
	 */
	private String mergeJson(String oldSettings, String newSettings) {
		String res = null;
		try {
			JSONObject oldJSONObj = new JSONObject(oldSettings);
			JSONObject newJSONObj = new JSONObject(newSettings);
			Iterator<String> itr = oldJSONObj.keys();
			while (itr.hasNext()) {
				String key = itr.next();
				if (!newJSONObj.has(key)) {
					newJSONObj.put(key, oldJSONObj.get(key));
				}
			}
			res = newJSONObj.toString();

		} catch (Exception ex) {
			LogManager.error(TAG, "Exception in mergeSimilarJSON :" + ex.getMessage());
		}
		return res;
	}
	
	/**
	 * Maps each event type to the module names to include for it, from the comma-separated module
	 * mapping. An entry "mod" applies to every event type, and "mod:log|warning" applies only to
	 * the listed ones; an entry with more than one colon leaves target null and is skipped.
	 * Example: "net:log|exception,ui" gives log=[net, ui], exception=[net, ui] and [ui] for the
	 * other types.
	 */
	private HashMap<String, ArrayList<String>> buildModuleMap(ArrayList<String> eventtypes) {
		HashMap<String, ArrayList<String>> res = new HashMap<>();

		if (eventtypes != null) {
			// Every type gets a list, even an empty one, so the containsKey check below is also
			// what rejects unknown target names.
			for (String tmpEvnt : eventtypes)
				res.put(tmpEvnt, new ArrayList<String>());

			String mapping = params.getModuleMapping();
			if (mapping != null && !mapping.isEmpty()) {
				String[] mappedTo = mapping.split(",");
				for (String map : mappedTo) {
					if (!map.isEmpty()) {
						String[] mapped = map.split(":");

						String[] target = null;
						String filtered = "";
						if (mapped.length == 1) {
							target = eventtypes.toArray(new String[eventtypes.size()]);
							filtered = mapped[0];
						} else if (mapped.length == 2) {
							filtered = mapped[0];
							String tmpTarget = mapped[1];

							if (DataUtils2.isNonBlank(filtered) && DataUtils2.isNonBlank(tmpTarget)) {
								target = tmpTarget.split("\\|");
							}
						}

						if (target != null && filtered != null) {
							for (String trgt : target) {
								// Trimming lets "log | warning" match "log" and "warning".
								if (trgt != null && res.containsKey(trgt.trim())) {
									res.get(trgt.trim()).add(filtered.trim());
								}
							}
						}
					}
				}
			}
		}
		return res;
	}
	
	/**
	 * Policy-wide values from params are set first, then per-event keys override them wherever
	 * lookupSetting finds a value. The enabled flag is only touched when an "_event_enabled" value
	 * exists, and then needs both the global switch and that value.
	 */
	private void configureAnalytics(String event, EventConfig config) {
		config.setName(policyId);
		config.setQueueList(params.getQueueList());
		config.setFlagL(params.isFlagL());

		config.setFlagB(params.isFlagB());

		// Raises any smaller limit to a floor of 2048.
		if (config.getLimit() < 2048) {
			config.setLimit(2048);
		}

		config.setFlagN(params.isFlagN());
		config.setTagList(params.getTagList());
		config.setPipeList(params.getPipeList());

		String setting = lookupSetting(event, "_event_enabled");
		if (setting != null) {
			config.setEnabled(params.isEventEnabled() && isItemEnabled(setting));
		}

		// Replaces the policy-wide flagB set above for this event only.
		setting = lookupSetting(event, "_arefilters_blacklist");
		if (setting != null) {
			config.setFlagB(isItemEnabled(setting));
		}

		setting = lookupSetting(event, "_enable_raw");
		if (setting != null) {
			config.setFlagH(isItemEnabled(setting));
		}

		setting = lookupSetting(event, "_enable_jsontoraw");
		if (setting != null) {
			config.setFlagI(isItemEnabled(setting));
		}

		setting = lookupSetting(event, "_event_upload_interval");
		if (setting != null) {
			// Any negative result is normalized to -1.
			config.setCount(DataUtils2.parseIntOrDefault(setting));
			if (config.getCount() < 0)
				config.setCount(-1);

		}

		setting = lookupSetting(event, "_modules_filter");
		if (setting != null) {
			// An unparsable list comes back null and leaves the earlier exclude list in place; the
			// same holds for the two lists below.
			ArrayList<String> finalSetting = JsonExtractor.parseStringList(setting);
			if (finalSetting != null)
				config.setExcludeList(finalSetting);
		}

		setting = lookupSetting(event, "_regex_filter");
		if (setting != null) {
			config.addFilter(setting);
		}

		// Per-event upload URLs replace the policy-wide pipe list set above.
		setting = lookupSetting(event, "_upload_url");
		if (setting != null) {
			ArrayList<String> finalSetting = JsonExtractor.parseStringList(setting);
			if (finalSetting != null)
				config.setPipeList(finalSetting);

		}

		setting = lookupSetting(event, "_raw_columnnames");
		if (setting != null) {
			ArrayList<String> finalSetting = JsonExtractor.parseStringList(setting);
			if (finalSetting != null)
				config.setTagList(finalSetting);
		}

	}

	/**
	 * Tries appid+suffix first, then "re"+suffix, and returns the first non-blank value, otherwise
	 * null. Example: ("log", "_enable_raw") checks "log_enable_raw", then "re_enable_raw". Blank
	 * arguments or a null or empty param map give null.
	 */
	private String lookupSetting(String appid, String suffix) {
		String menuPolicy = null;
		if ( DataUtils2.isNonBlank(appid) && DataUtils2.isNonBlank(suffix)) {
			if (params.getParamMap() != null && !params.getParamMap().isEmpty()) {
				boolean found = false;

				ArrayList<String> settingKeys = new ArrayList<>();
				settingKeys.add(appid + suffix);
				settingKeys.add("re" + suffix);

				for (String key : settingKeys) {
					menuPolicy = params.getParamMap().get(key);
					if (DataUtils2.isNonBlank(menuPolicy)) {
						found = true;
						break;
					}
				}

				if (!found) {
					menuPolicy = null;
				}
			}
		}

		return menuPolicy;
	}
	/**
	 * Numbers above zero count as enabled; anything else is parsed as a boolean.
	 */
	private boolean isItemEnabled(String item) {
		boolean res = false;

		try {
			int retval = Integer.parseInt(item);
			if (retval > 0)
				res = true;
		} catch (NumberFormatException nfe) {
			// Reached for null and for non-numeric text; only "true" in any letter case gives
			// true. So "3" is true, "0" and "-1" are false, "TRUE" is true and "yes" is false.
			res = Boolean.parseBoolean(item);
		} catch (Exception ex) {
			LogManager.error(TAG, "Exception in isItemEnabled :" + ex.getMessage());
		}

		return res;
	}

	/**
	 * Called by getAnalytics with the lock held, and does work only while analyticsByAppId is
	 * empty.
	 */
	private void buildAnalyticsSettings() {
		if (analyticsByAppId.isEmpty()) {
			// Forwarder
			ArrayList<String> fwdList = new ArrayList<>();

			int uploadFlags = params.getUploadFlags();
			// Each forwarder is chosen by its own category bit, so one, both or neither may be
			// added.
			if ((ECSPAnalytics.Flume.getCategory() & uploadFlags) != 0) {
				fwdList.add(ServerNames.SERVER_DATA_ANALYTICS_FLUME.toString());
			}

			if ((uploadFlags & ECSPAnalytics.MSMQ.getCategory()) != 0) {
				fwdList.add(ServerNames.SERVER_DATA_ANALYTICS.toString());
			}

			ArrayList<String> queueList = DataUtils2.stringToList(params.getQueueNames(), ",");

			defaultAnalytics = new EventConfig();
			defaultAnalytics.setName(policyId);
			defaultAnalytics.setEnabled(false);
			// The default config stays disabled, with a count of 86400.
			defaultAnalytics.setCount(86400);
			defaultAnalytics.setPipeList(fwdList);
			// This replaces the forwarder list just set, so the default ends with the policy pipe
			// list unless re_upload_url parses to a non-empty list.
			defaultAnalytics.setPipeList(params.getPipeList());
			defaultAnalytics.setQueueList(queueList);

			String reUploadPolicy = DataUtils2.safeGet(params.getParamMap(), "re_upload_url");

			if (reUploadPolicy != null && !reUploadPolicy.isEmpty()) {

				ArrayList<String> uploadUrlChannel = JsonExtractor.parseStringList(reUploadPolicy);
				if (uploadUrlChannel != null && !uploadUrlChannel.isEmpty())
					defaultAnalytics.setPipeList(uploadUrlChannel);
			}

			// Must come before buildModuleMap and configureAnalytics: it adds the event types
			// listed in the settings and writes their enabled and upload-interval keys into
			// params.
			ArrayList<String> eventtypes = buildEventTypes();
			HashMap<String, ArrayList<String>> moduleMap = buildModuleMap(eventtypes);

			if (eventtypes != null) {
				for (String event : eventtypes) {
					EventConfig analytics = new EventConfig();
					configureAnalytics(event, analytics);

					// prepare assign module filter and module mapping to analytics
					ArrayList<String> modulemapped = moduleMap.get(event);
					if (modulemapped != null)
						analytics.setIncludeList(modulemapped);
					// Overrides the queue list that configureAnalytics copied from params with the
					// names parsed from the queue-names setting.
					analytics.setQueueList(queueList);


					// fall back to the forwarders when no upload url was configured
					if (analytics.getPipeList() == null || analytics.getPipeList().isEmpty()) {
						analytics.setPipeList(fwdList);
					}

					analyticsByAppId.put(event, analytics);
				}
			}
		}

	}

	/**
	 * Starts with six built-in types and appends each name from the event-types setting, written
	 * as "name[:interval],...". Example: "Crash:600,net" adds "crash" and "net", sets
	 * crash_event_enabled=1 and crash_event_upload_interval=600, and gives net the default
	 * interval. A name that is already listed is appended again; the later put in
	 * buildAnalyticsSettings then overwrites its map entry.
	 */
	private ArrayList<String> buildEventTypes() {
		ArrayList<String> eventtypes = new ArrayList<>();
		eventtypes.add("log");
		eventtypes.add("warning");
		eventtypes.add("exception");
		eventtypes.add("instru");
		eventtypes.add("tracking");
		eventtypes.add("genappevent");

		String evnttypes = params.getEventTypes();
		if (evnttypes != null && !evnttypes.isEmpty()) {
			// Lowercasing applies to the whole string; each name is trimmed separately below.
			evnttypes = evnttypes.toLowerCase().trim();
			String[] evnttype = evnttypes.split(",");
			for (String tmp : evnttype) {
				String[] tmpEvent = tmp.split(":");
				if (tmpEvent.length > 0) {
					String eventKey = String.format("%s_event_enabled", tmpEvent[0].trim());
					String uploadIntervalKey = String.format("%s_event_upload_interval",
							tmpEvent[0].trim());

					eventtypes.add(tmpEvent[0].trim());
					// Forces the type on, overwriting any existing "_event_enabled" value.
					getParams().putParam(eventKey, "1");

					// An existing interval key is kept, and with a null param map no interval is
					// written at all.
					if (getParams().getParamMap() != null
							&& !getParams().getParamMap().containsKey(uploadIntervalKey)) {
						int uploadInterval = -1;

						if (tmpEvent.length == 2) {
							try {
								uploadInterval = Integer.valueOf(tmpEvent[1].trim());
							} catch (NumberFormatException ne) {
								LogManager.error(TAG, ne.getMessage());
							}
						}

						// A missing, non-numeric or explicit -1 interval all fall back to the
						// default.
						if (uploadInterval == -1) {
							// Set default upload interval
							uploadInterval = getParams().getDefaultUploadInterval();
						}

						getParams().putParam(uploadIntervalKey, String.valueOf(uploadInterval));
					}
				}
			}

		}
		return eventtypes;

	}

	/**
	 * Returns null if a JSONException occurs.
	 */
	public String toJson() {
		String res = null;

		try {
			JSONObject jsonobj = newJsonObject();

			jsonobj.put("policy_id", policyId);
			jsonobj.put("policy_version", policyVersion);
			jsonobj.put("policy_general_settings", params.getGeneralSettings());

			res = jsonobj.toString();
		} catch (JSONException je) {
		}
		return res;

	}

	public void setParams(PolicySettings params) {
		this.params = params;
	}

	/**
	 * Returns false on any exception; fields assigned before the failure keep their new values.
	 */
	public boolean loadFromJson(String policyData) {
		String insertReqOSConfig = null;
		HashMap<String, String> oldparamMap = null;

		boolean res = true;

		JsonExtractor jhelper = createParser();

		try {

			jhelper.loadJson(policyData, false);

			policyId = jhelper.extractString("policy_id", true, false, false);
			policyVersion = jhelper.extractString("policy_version", true, false, false);

			// policyData is reused to hold just the general-settings string from here on.
			policyData = jhelper.extractString("policy_general_settings", false, false, false);

			if (this.params != null) {
				oldparamMap = this.params.getParamMap();
				insertReqOSConfig = mergeJson(params.getGeneralSettings().toString(), policyData);
			}

			// A null from mergeJson falls back to the unmerged new settings.
			policyData = insertReqOSConfig != null ? insertReqOSConfig : policyData;

			// A fresh PolicySettings is built through the overridable factory, so the previous
			// object is not changed by this load.
			params = newParams();
			params.loadSettings(policyData);

			// Runs only when an earlier, non-empty param map existed; the combined map replaces
			// the one just loaded.
			if (oldparamMap != null && !oldparamMap.isEmpty()) {
				HashMap<String, String> newparamMap = params.getParamMap();
				newparamMap = DataUtils2.mergeMaps(oldparamMap, newparamMap);
				params.setParamMap(newparamMap);
			}

		} catch (Exception ex) {
			LogManager.error(TAG, "Exception in load :" + ex.getMessage());
			res = false;
		}

		return res;

	}

	public String getPolicyId() {
		return policyId;
	}

	public void setPolicyId(String policyId) {
		this.policyId = policyId;
	}

	public PolicySettings getParams() {
		return params;
	}

	/**
	 * Returns the same object as getParams.
	 */
	public PolicySettings getPolicy() {
		return params;
	}

	public void setPolicyVersion(String policyVersion) {
		this.policyVersion = policyVersion;
	}

	/**
	 * The returned EventConfig is the stored instance, so changes a caller makes to it show up in
	 * later calls; a null or unknown type gets defaultAnalytics.
	 */
	public EventConfig getAnalytics(String eventType) {
		try {
			lock.lock();
			buildAnalyticsSettings();

			if (analyticsByAppId.get(eventType) != null) {
				return analyticsByAppId.get(eventType);
			} else
				return defaultAnalytics;
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Factory that loadFromJson uses for parsing.
	 */
	public JsonExtractor createParser() {
		return new JsonExtractor();
	}

	/**
	 * Factory that loadFromJson uses for each new settings object.
	 */
	public PolicySettings newParams() {
		return new PolicySettings();
	}

	/**
	 * Factory that toJson uses for its output object.
	 */
	public JSONObject newJsonObject() {
		return new JSONObject();

	}
}
