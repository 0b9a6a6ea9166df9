/*
 * Replaces an oversized event with a small instrumentation event that reports its rejection.
 * isApplicable selects events larger than the configured limit when two config flags are set.
 * applyTransform optionally captures a truncated JSON copy, sends the report to the analytics
 * sink, then empties the original and marks its format unknown, which makes shouldSkip return true
 * for it.
 */
package com.zenrivio.csp.internal.base.analytics.transform;

import android.content.Context;

import com.zenrivio.csp.internal.base.CspManager;
import com.zenrivio.csp.internal.base.analytics.AnalyticsEvent;
import com.zenrivio.csp.internal.base.analytics.AnalyticsPipe;
import com.zenrivio.csp.internal.base.analytics.AnalyticsProcessor;
import com.zenrivio.csp.internal.base.analytics.AnalyticsTransform;
import com.zenrivio.csp.internal.base.analytics.EventConfig;
import com.zenrivio.csp.internal.base.analytics.EventFormat;
import com.zenrivio.csp.internal.base.analytics.builder.InstrumentationEventBuilder;
import com.zenrivio.csp.internal.base.device.DeviceUtils;
import com.zenrivio.csp.internal.base.logging.LogManager;

public class SizeRestrictionTransform implements AnalyticsTransform 
{
	private static final String TAG = SizeRestrictionTransform.class.getSimpleName();
	EventConfig config;
	
	
	public SizeRestrictionTransform()
	{
		
	}

	@Override
	public void setContext(Context cxt)
	{
		
	}

	@Override
	public void setConfig(EventConfig config)
	{
		this.config = config;
	}

	@Override
	public AnalyticsPipe getPipe()
	{
		return AnalyticsPipe.SIZE_RESTRICTION_TRANSFORM;
	}

	@Override
	public boolean isApplicable(AnalyticsEvent event)
	{
		boolean bRet = false;
		
		if (config == null || event == null)
			return false;
		
		if (config.isFlagL() && config.isFlagN())
		{
			// Strictly greater: an event exactly at the limit is not transformed.
			if (event.getSize() > config.getLimit())
			{
				LogManager.error(TAG, String.format("Transforming event for appid:%s eventtype:%s  size:%d reason:report rejected event",
						event.getApplicationId(), event.getEventType(), event.getSize()));
				bRet = true;
			}
		}
		
		return bRet;
	}

	@Override
	public void applyTransform(AnalyticsEvent event)
	{
		String eventString = "";
		AnalyticsEvent instruEvent;
		int offset;
		
		if (config == null || event == null)
			return;
		
		
		// Without this flag the report carries an empty additional-info string.
		if (config.isFlagK())
		{
			eventString = event.toJsonString(false);
			// Offsets outside 1 to limit minus 1 fall back to 1000; e.g. limit 5000 with offset
			// 300 keeps 300, while offset 0 or 6000 gives 1000.
			offset = (config.getOffset() > 0 && config.getOffset() < config.getLimit()) ? config.getOffset() : 1000;
			// Math.min keeps substring in range when the JSON is shorter than the offset.
			eventString = eventString.substring(0, Math.min(offset, eventString.length()));
		}
		
		// report the rejected event as an instrumentation event
		InstrumentationEventBuilder instruEventBuilder = new InstrumentationEventBuilder();
		instruEventBuilder.setApplicationId("<INSTRUMENTATION_APP_ID>");
		instruEventBuilder.setEventType("instru");
		instruEventBuilder.setTimestamp(DeviceUtils.getUnixTimeString());
		instruEventBuilder.setMethodName("EV_RJTD:" + event.getEventType() + ":" + event.getApplicationId());
		instruEventBuilder.setMessage("EV_RJTD:" + event.getEventType() + ":" + event.getApplicationId());
		// The rejected event's size is reported in the average request size field.
		instruEventBuilder.setAverageRequestSize(event.getSize());
		instruEventBuilder.setAdditionalInfo(eventString);
		
		instruEvent = instruEventBuilder.build();
		
		AnalyticsProcessor sink = CspManager.getAnalyticsSink();
		// With no sink the report is dropped, but the original is still cleared below.
		if (sink != null)
		{
			sink.process(instruEvent);
		}
		
		// Both maps are emptied and the format set to unknown, which shouldSkip checks to report
		// the event as skippable.
		event.getEventData().clear();
		event.getParams().clear();
		event.setFormat(EventFormat.unknown);
	}

	@Override
	public boolean shouldSkip(AnalyticsEvent event) 
	{
		
		if (event == null)
			return true;
		
		if (event.getFormat() == EventFormat.unknown)
		{
			return true;
		}
		
		return false;
	}
}
