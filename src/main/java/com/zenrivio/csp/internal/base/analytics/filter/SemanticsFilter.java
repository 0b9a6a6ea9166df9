/*
 * Rejects events that lack the basic fields every event needs. It checks them in a fixed order and
 * stops at the first failure, writing one log line that names the reason. It never reads its
 * config, so it works even if setConfig was not called. Only shouldSkip has an effect:
 * applyTransform does nothing and isApplicable always returns false.
 */
package com.zenrivio.csp.internal.base.analytics.filter;

import android.content.Context;

import com.zenrivio.csp.internal.base.analytics.AnalyticsEvent;
import com.zenrivio.csp.internal.base.analytics.AnalyticsPipe;
import com.zenrivio.csp.internal.base.analytics.AnalyticsTransform;
import com.zenrivio.csp.internal.base.analytics.EventConfig;
import com.zenrivio.csp.internal.base.analytics.EventFormat;
import com.zenrivio.csp.internal.base.device.DataUtils2;
import com.zenrivio.csp.internal.base.device.DatabaseSetup;
import com.zenrivio.csp.internal.base.logging.LogManager;

/*
 * Removes events if it does not pass minimal basic requirements like empty values for
 *
 * applicationid
 * eventtype
 * timestamp
 * non genappevent event without timestamp
 * rawevents missing storagecode or version
 *
 */
public class SemanticsFilter implements AnalyticsTransform
{
    private static final String tag = SemanticsFilter.class.getSimpleName();
    EventConfig config;

    @Override
    public AnalyticsPipe getPipe()
    {
        return AnalyticsPipe.SEMANTICS_FILTER;
    }

    @Override
    public void setConfig(EventConfig config) {
        this.config = config;
    }

    @Override
    public void setContext(Context context) {

    }

    @Override
    public boolean shouldSkip(AnalyticsEvent event)
    {
        boolean shouldBlock = false;
        // A null event passes.
        if (event != null)
        {
            String appId = event.getApplicationId();
            String eventType = event.getEventType();
            // The application id is checked first, so an event missing both application id and
            // event type logs only the application id reason.
            if(!DatabaseSetup.isValidLength(appId))
            {
                LogManager.info(tag,String.format("blocked event for appid:%s eventtype:%s  reason:appid empty or greater than 64",appId,eventType));
                shouldBlock = true;
            }
            else if (!DataUtils2.isNonBlank(eventType))
            {
                LogManager.info(tag,String.format("blocked event for appid:%s eventtype:%s  reason:eventtype empty",appId,eventType));
                shouldBlock = true;
            }
            else
            {
                // Events of type genappevent, matched ignoring case, are exempt from the timestamp
                // check. All other events need a timestamp that is not null, not empty and not
                // exactly the string "0"; a value such as "0.0" passes.
                if(!eventType.equalsIgnoreCase("genappevent"))
                {
                    String timestamp = event.getTimestamp();
                    if(timestamp == null || timestamp.isEmpty() || timestamp.equals("0"))
                    {
                        LogManager.info(tag,String.format("blocked event for appid:%s eventtype:%s  reason:timestamp empty or invalid",appId,eventType));
                        shouldBlock = true;
                        // Returns at once, so a raw event with a bad timestamp is never checked
                        // for its raw fields.
                        return shouldBlock;
                    }
                }

                // Raw events also need non-blank rawversion and storage_code params, checked in
                // that order, and only the first missing one is logged.
                if(event.getFormat() == EventFormat.raw)
                {
                    if(!DataUtils2.isNonBlank(event.getParam("rawversion")))
                    {
                        LogManager.info(tag,String.format("blocked event for appid:%s eventtype:%s  reason:rawVersion empty",appId,eventType));
                        shouldBlock = true;
                    }
                    else if(!DataUtils2.isNonBlank(event.getParam("storage_code")))
                    {
                        LogManager.info(tag,String.format("blocked event for appid:%s eventtype:%s  reason:storagecodes empty",appId,eventType));
                        shouldBlock = true;
                    }
                }
            }
        }
        return shouldBlock;
    }

    @Override
    public void applyTransform(AnalyticsEvent event)
    {

    }

    @Override
    public boolean isApplicable(AnalyticsEvent event)
    {
        return false;
    }
}
