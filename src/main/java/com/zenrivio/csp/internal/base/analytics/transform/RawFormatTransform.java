/*
 * Converts a JSON analytics event into one raw string whose fields follow the configured tag list.
 * isApplicable checks the format, two config flags, a non-empty tag list and a non-blank
 * enrollment id, and stores that id in clientId. applyTransform reads clientId, so isApplicable
 * must run first on the same instance. On success the event data is cleared and the format becomes
 * raw.
 */
package com.zenrivio.csp.internal.base.analytics.transform;

import android.content.Context;

import com.zenrivio.csp.internal.base.CspManager;
import com.zenrivio.csp.internal.base.analytics.AnalyticsEvent;
import com.zenrivio.csp.internal.base.analytics.AnalyticsPipe;
import com.zenrivio.csp.internal.base.analytics.AnalyticsTransform;
import com.zenrivio.csp.internal.base.analytics.EventConfig;
import com.zenrivio.csp.internal.base.analytics.EventFormat;
import com.zenrivio.csp.internal.base.device.DataUtils2;
import com.zenrivio.csp.internal.base.device.DatabaseSetup;
import com.zenrivio.csp.internal.base.device.DeviceUtils;
import com.zenrivio.csp.internal.base.logging.LogManager;

import java.util.ArrayList;

public class RawFormatTransform implements AnalyticsTransform
{
	private static final String TAG = RawFormatTransform.class.getSimpleName();
	Context context;
	EventConfig config;
	/**
	 * Set by isApplicable and written as the clientid param by applyTransform.
	 */
	String clientId;
	
	public RawFormatTransform()
	{
		
	}

	@Override
	public void setContext(Context cxt)
	{
		context = cxt;
	}

	@Override
	public void setConfig(EventConfig config)
	{
		this.config = config;
	}

	@Override
	public AnalyticsPipe getPipe()
	{
		return AnalyticsPipe.RAW_TRANSFORM;
	}

	@Override
	public boolean isApplicable(AnalyticsEvent event)
	{
		boolean bRet = false;
		
		if (config == null || event == null)
			return false;

		if (event.getFormat() == EventFormat.json)
		{
			if ((config.isFlagH() && config.isFlagI()) &&
				(config.getTagList() != null) &&
				(!config.getTagList().isEmpty()))
			{
				clientId = CspManager.getInstance(context).getEnrollmentId();
				if (DataUtils2.isNonBlank(clientId) == false)
				{
					LogManager.error(TAG, String.format("Transform not applied event for appid:%s eventtype:%s module:%s reason:clientid empty", 
							event.getApplicationId(), event.getEventType(), event.getComponentName()));	
				}
				else
				{
					bRet = true;
				}
			}
		}
		
		return bRet;
	}

	@Override
	public void applyTransform(AnalyticsEvent event)
	{
		
		if (config == null || event == null)
			return;
		
		String tkey;
		String tvalue;
		String fieldnames = "";
		boolean bEmpty = true;
		ArrayList<String> outList = new ArrayList<String>();
		
		// These three params are added before the tag loop, so an unprefixed tag such as clientid
		// can read them.
		event.putParam("hw_id", DeviceUtils.getCompositeDeviceId(context), true);
		event.putParam("sw_id", DeviceUtils.getHashedDeviceId(context), true);
		event.putParam("clientid", clientId, true);
		
		
		ArrayList<String> tagList = config.getTagList();
		if (tagList != null)
		{
			for(String tag : tagList)
			{
				// Field names keep the tag's original case and each gets a trailing comma, so tags
				// d.Msg and AppId give d.Msg,AppId, while lookups use the lower-cased key.
				fieldnames += tag;
				fieldnames += ",";
				
				tkey =  tag.toLowerCase();
				
				// "d." reads from event data, "s." is a literal marker, anything else reads from params
				if (tkey.startsWith("d."))
				{
					String key = tkey.substring("d.".length());
					String val = DataUtils2.safeGet(event.getEventData(), key);
					tvalue = val;
				}
				else if (tkey.startsWith("s."))
				{
					String key =  tkey.substring("s.".length());
					// An s. tag always yields a non-empty value, e.g. s.Foo gives #foo#, so such a
					// tag alone makes bEmpty false.
					tvalue = String.format("#%s#", key);
				}
				else
				{
					tvalue = DataUtils2.safeGet(event.getParams(), tkey);
				}

				if (tvalue != null && !tvalue.isEmpty())
					bEmpty  = false;
				
				if (tvalue == null)
					tvalue = "";
				
				outList.add(tvalue);
			}

			
			// When every tag resolved to null or empty, the event stays JSON with its data intact,
			// though the three id params remain added.
			if (bEmpty == false)
			{
				event.setRawData("");
				for(String one : outList)
				{
					StringBuilder result = new StringBuilder();
					char lastCh = 0;
					char[] oneChar = one.toCharArray();
					
					// newlines, field separators and escaped "\n" become spaces
					for(char c : oneChar)
					{
						// In a two-character backslash-n sequence the backslash is kept and only
						// the n is replaced, so each value keeps its length.
						if (c == '\n' || c == 1)
						{
							c = ' ';
						}
						else if (c == 'n' && lastCh == '\\')
						{
							c = ' ';
						}
						result.append(c);
						lastCh = c;
					}
					
					event.setRawData( event.getRawData() +  result.toString());
					// Character code 1 follows every value, the last included, so three tags give
					// three separators; replacing that code inside values keeps the split
					// unambiguous.
					event.setRawData( event.getRawData() + (char)0x1);
				}
				
				
				event.putParam("fieldnames", fieldnames, true);
				event.putParam("storage_code", event.getEventType(), true);
				event.putParam("rawversion", "csp_" + DatabaseSetup.getVersionName(), true);
				
				event.getEventData().clear();
				event.setFormat(EventFormat.raw);
			}
		}
	}

	@Override
	public boolean shouldSkip(AnalyticsEvent event) 
	{
		return false;
	}
}
