/*
 * Blocks events whose reported size exceeds the configured limit, but only while config.isFlagL()
 * is true and config.isFlagE() is false. In any other state, or with no config or a null event,
 * every event passes. Both the size and the limit come from outside this class; shouldSkip only
 * compares them.
 */
package com.zenrivio.csp.internal.base.analytics.filter;

import android.content.Context;

import com.zenrivio.csp.internal.base.analytics.AnalyticsEvent;
import com.zenrivio.csp.internal.base.analytics.AnalyticsPipe;
import com.zenrivio.csp.internal.base.analytics.AnalyticsTransform;
import com.zenrivio.csp.internal.base.analytics.EventConfig;
import com.zenrivio.csp.internal.base.logging.LogManager;

public class SizeRestrictionFilter implements AnalyticsTransform
{
    private static final String tag = SizeRestrictionFilter.class.getSimpleName();

    EventConfig config;

    @Override
    public AnalyticsPipe getPipe()
    {
        return AnalyticsPipe.SIZE_RESTRICTION_FILTER;
    }

    @Override
    public void setConfig(EventConfig config)
    {
        this.config = config;
    }

    @Override
    public void setContext(Context context)
    {

    }

    @Override
    public boolean shouldSkip(AnalyticsEvent event)
    {
        boolean shouldBlock = false;
        if (config != null && event != null)
        {
            if(config.isFlagL() && !config.isFlagE())
            {
                long eventSize = event.getSize();
                // The comparison is strict: with a limit of 1024, an event of size 1024 passes and
                // one of size 1025 is blocked.
                if(eventSize > config.getLimit())
                {
                    shouldBlock = true;
                    LogManager.info(tag,String.format("blocked event for appid:%s eventtype:%s  size:%d reason:size greater than limit",event.getApplicationId(),event.getEventType(),eventSize));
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
