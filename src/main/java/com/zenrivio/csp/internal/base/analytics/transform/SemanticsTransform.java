/*
 * Normalises every analytics event to a fixed schema: it stamps SDK-level params, keeps only a
 * known set of common param names, and for JSON events lower-cases recognised data keys and keeps
 * only the data fields allowed for the event's type. applyTransform drives the flow, while
 * filterMap, normalizeKeys and getFieldsForType build fresh lists and maps on each call. The class
 * holds no state, so setContext and setConfig ignore their arguments.
 */
package com.zenrivio.csp.internal.base.analytics.transform;

import android.content.Context;

import com.zenrivio.csp.internal.base.analytics.AnalyticsEvent;
import com.zenrivio.csp.internal.base.analytics.AnalyticsPipe;
import com.zenrivio.csp.internal.base.analytics.AnalyticsTransform;
import com.zenrivio.csp.internal.base.analytics.EventConfig;
import com.zenrivio.csp.internal.base.analytics.EventFormat;
import com.zenrivio.csp.internal.base.device.DataUtils2;
import com.zenrivio.csp.internal.base.device.DatabaseSetup;
import com.zenrivio.csp.internal.base.device.DeviceUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class SemanticsTransform implements AnalyticsTransform
{
	private static final String TAG = SemanticsTransform.class.getSimpleName();
	
	public SemanticsTransform()
	{
		
	}

	@Override
	public void setContext(Context cxt)
	{
		
	}

	@Override
	public void setConfig(EventConfig config)
	{

	}

	@Override
	public AnalyticsPipe getPipe()
	{
		return AnalyticsPipe.SEMANTICS_TRANSFORM;
	}

	@Override
	public boolean isApplicable(AnalyticsEvent event)
	{
		// Applies to every event; the null and blank-type checks happen inside applyTransform
		// instead.
		return true;
	}

	@Override
	public void applyTransform(AnalyticsEvent event)
	{
		String evtType; 
		
		if (event == null)
		{
			return;
		}
		
		// The type is read once here, so the later eventtype param rewrite for instrumentation
		// does not change which field list is chosen below.
		evtType = event.getEventType();
		
		if (DataUtils2.isNonBlank(evtType) == false)
		{
			return;
		}
		
		// Matches any case, e.g. Instrumentation, and shortens the eventtype param to instru.
		if (evtType.equalsIgnoreCase("instrumentation"))
		{
			event.putParam("eventtype", "instru", false);
		}
		
		// Every param written here is on the common list, so each survives the filter on the next
		// step.
		event.putParam("sourceid", "NULL", true);
		event.putParam("csp_evtcr_time", DeviceUtils.getTimestampWithOffset(), true);
		event.putParam("initiator", "CSP_SDK", true);
		event.putParam("csp_version", DatabaseSetup.getVersionName(), true);
		event.putParam("platform", DeviceUtils.getPlatformName() + "|" + DeviceUtils.getOsVersion(), true);
				
		// Param keys are matched exactly, so a param named AppId is dropped; only lower-case names
		// from getCommonFieldNames remain.
		event.setParams(filterMap(event.getParams(), getCommonFieldNames()));
		
		if (event.getFormat() == EventFormat.json)
		{
			// Keys must be lower-cased before filtering because filterMap compares exact strings;
			// e.g. data key Message becomes message and then survives the filter for a log event.
			normalizeKeys(event);
			// Types outside the log and instrumentation groups get an empty list, which filterMap
			// treats as no filter, so their data passes through with custom keys intact.
			event.setEventData(filterMap(event.getEventData(), getFieldsForType(evtType)));
		}
		
	}

	@Override
	public boolean shouldSkip(AnalyticsEvent event) 
	{
		return false;
	}
	
	// lower-cases keys that belong to the known field set, custom keys stay as they are
	private void normalizeKeys(AnalyticsEvent event)
	{
		String evt = "*";
		String key;
		String lCaseKey;
		HashMap<String, String> updatedData = new HashMap<String, String>();
		ArrayList<String> allowedFields = getFieldsForType(evt);
		
		// Uses the wildcard list, which holds every name in the other type lists, so a key is
		// lower-cased if it is known for any type.
		Set<String> setLookup = new HashSet<String>(allowedFields);
		
		if (event.getEventData() == null)
		{
			return;
		}
		
		Set<String> keys = event.getEventData().keySet();
		for (Iterator<String> iterator = keys.iterator(); iterator.hasNext(); )
		{
			key = iterator.next();
			if (key == null)
			{
				// A null key is kept as null rather than lower-cased, avoiding a
				// NullPointerException.
				lCaseKey = key;
			}
			else
			{
				lCaseKey = key.toLowerCase();
			}
	
			
			// If two keys differ only in case, such as Message and MESSAGE, both map to message
			// and whichever the iterator reaches last wins.
			if (setLookup.contains(lCaseKey))
			{
				updatedData.put(lCaseKey, event.getEventData().get(key));
			}
			else
			{
				updatedData.put(key, event.getEventData().get(key));
			}
			
		}
		
		// The event gets a new map; the original data map is not modified.
		event.setEventData(updatedData);
	}
	
	
	private HashMap<String, String> filterMap(HashMap<String, String> params, ArrayList<String> allowKeys)
	{
		HashMap<String, String> fParams;
		
		// A null or empty allow list means keep everything, returning the same map rather than a
		// copy.
		if (allowKeys == null || allowKeys.isEmpty())
		{
			return params;
		}
		
		if (params == null)
		{
			return params;
		}

		fParams = new HashMap<String, String>();

		// The result keeps only keys present in both; a key mapped to a null value is still
		// copied.
		for (String ak : allowKeys)
		{
			if (params.containsKey(ak))
			{
				fParams.put(ak, params.get(ak));
			}
		}
		
		return fParams;
	}

	private ArrayList<String> getCommonFieldNames()
	{
		ArrayList<String> cf = new ArrayList<String>();
		
		
		cf.add("applicationid");
		cf.add("eventtype");
		cf.add("timestamp");
		cf.add("sourceid");
		cf.add("emailid");
		cf.add("profileid");
		cf.add("userid");
		cf.add("profileuid");
		cf.add("groupid");
		cf.add("category");
		cf.add("processid");
		cf.add("eventid");
		cf.add("eventseverity");
		cf.add("eventsource");
		cf.add("csp_evtcr_time");
		cf.add("initiator");
		cf.add("channelid");
		cf.add("csp_version");
		cf.add("platform");
		cf.add("rawversion");
		cf.add("fieldnames");
		cf.add("storage_code");
		
		return cf;
	}
	
	private ArrayList<String> getFieldsForType(String eventType)
	{
		ArrayList<String> fieldsForType = new ArrayList<String>();
		
		HashMap<String, String> logTypes = new HashMap<String, String>();
		logTypes.put("log", "log");
		logTypes.put("exception", "exception");
		logTypes.put("warning", "warning");
		logTypes.put("tracking", "tracking");
		
		HashMap<String, String> instruTypes = new HashMap<String, String>();
		instruTypes.put("instru", "instru");
		instruTypes.put("instrumentation", "instrumentation");
		
					
			
		// The wildcard match is exact, while the log and instrumentation lookups below lower-case
		// the type first, so Log and LOG both select the log list.
		if (eventType.equals("*"))
		{
			fieldsForType.add("datacenter");
			fieldsForType.add("machinename");
			fieldsForType.add("component");
			fieldsForType.add("methodname");
			fieldsForType.add("mintime");
			fieldsForType.add("maxtime");
			fieldsForType.add("avgtime");
			fieldsForType.add("percent50time");
			fieldsForType.add("percent80time");
			fieldsForType.add("percent95time");
			fieldsForType.add("callcount");
			fieldsForType.add("refreshtimerinterval");
			fieldsForType.add("vendorid");
			fieldsForType.add("additionalinfo");
			fieldsForType.add("appdomainname");
			fieldsForType.add("callduration");
			fieldsForType.add("callingapplication");
			fieldsForType.add("createdby");
			fieldsForType.add("errorid");
			fieldsForType.add("logreferenceid");
			fieldsForType.add("logtype");
			fieldsForType.add("message");
			fieldsForType.add("priority");
			fieldsForType.add("requestcontext");
			fieldsForType.add("responsecontext");
			fieldsForType.add("severity");
			fieldsForType.add("stacktrace");
			fieldsForType.add("statedata");
			fieldsForType.add("url");
			fieldsForType.add("epochtime");		
			fieldsForType.add("applicationname");
			fieldsForType.add("averagerequestsize");
		}
		else if (logTypes.containsKey(eventType.toLowerCase()) == true)
		{
			//logs, exceptions, warnings, tracking
			fieldsForType.add("additionalinfo");
			fieldsForType.add("appdomainname");
			fieldsForType.add("callduration");
			fieldsForType.add("callingapplication");
			fieldsForType.add("component");
			fieldsForType.add("createdby");
			fieldsForType.add("datacenter");
			fieldsForType.add("errorid");
			fieldsForType.add("logreferenceid");
			fieldsForType.add("logtype");
			fieldsForType.add("machinename");
			fieldsForType.add("message");
			fieldsForType.add("methodname");
			fieldsForType.add("priority");
			fieldsForType.add("requestcontext");
			fieldsForType.add("responsecontext");
			fieldsForType.add("severity");
			fieldsForType.add("stacktrace");
			fieldsForType.add("statedata");
			fieldsForType.add("url");
			fieldsForType.add("vendorid");
			fieldsForType.add("epochtime");		
			fieldsForType.add("applicationname");
		}
		else if (instruTypes.containsKey(eventType.toLowerCase()) == true)
		{
			//instrumentation, instru
			fieldsForType.add("additionalinfo");	
			fieldsForType.add("datacenter");
			fieldsForType.add("machinename");
			fieldsForType.add("component");
			fieldsForType.add("methodname");
			fieldsForType.add("mintime");
			fieldsForType.add("maxtime");
			fieldsForType.add("avgtime");
			fieldsForType.add("percent50time");
			fieldsForType.add("percent80time");
			fieldsForType.add("percent95time");
			fieldsForType.add("callcount");
			fieldsForType.add("refreshtimerinterval");
			fieldsForType.add("errorid");
			fieldsForType.add("vendorid");
			fieldsForType.add("averagerequestsize");
			fieldsForType.add("message");
			fieldsForType.add("severity");
			fieldsForType.add("applicationname");		
		}
		
		// Any other type, e.g. metric, returns an empty list.
		return fieldsForType;
	}
}
