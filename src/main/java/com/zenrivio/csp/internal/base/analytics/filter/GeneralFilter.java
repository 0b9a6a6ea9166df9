/*
 * Blocks every event while the event policy is disabled. Otherwise it blocks events whose source
 * id appears in a configured list. Only shouldSkip has an effect: applyTransform does nothing and
 * isApplicable always returns false. setConfig must be called first, because with no config every
 * event passes.
 */
package com.zenrivio.csp.internal.base.analytics.filter;

import android.content.Context;

import com.zenrivio.csp.internal.base.analytics.AnalyticsEvent;
import com.zenrivio.csp.internal.base.analytics.AnalyticsPipe;
import com.zenrivio.csp.internal.base.analytics.AnalyticsTransform;
import com.zenrivio.csp.internal.base.analytics.EventConfig;
import com.zenrivio.csp.internal.base.logging.LogManager;

import java.util.ArrayList;

public class GeneralFilter implements AnalyticsTransform
{
    private static final String tag = GeneralFilter.class.getSimpleName();
    EventConfig config;

    @Override
    public AnalyticsPipe getPipe()
    {
        return AnalyticsPipe.GENERAL_FILTER;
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
        // The default is to let the event through, and a null event also passes.
        boolean shouldBlock = false;
        if (config != null && event != null)
        {
            String eventType = event.getEventType();
            // A disabled policy blocks the event before the source id is looked at.
            if(!config.isEnabled())
            {
                LogManager.info(tag, String.format("blocked event for appid:%s eventtype:%s reason:Policy Disabled",event.getApplicationId(),eventType));
                shouldBlock = true;
            }
            else
            {
                //support for source id based block
                String sourceId = event.getSourceId();
                // Events without a source id skip the list check and pass.
                if(sourceId != null && !sourceId.isEmpty())
                {
                    // The list compared against is the one returned by getIncludeList, and a match
                    // in it blocks the event. A null list lets the event pass.
                    ArrayList<String> excludeList = config.getIncludeList();
                    if(excludeList != null)
                    {
                        for (String sid : excludeList)
                        {
                            // The comparison ignores case, so source id "ABC" matches list entry
                            // "abc". The first match ends the loop, so duplicates in the list make
                            // no difference.
                            if (sourceId.equalsIgnoreCase(sid))
                            {
                                LogManager.info(tag, String.format("blocked event for appid:%s eventtype:%s sourceid:%s reason:sourceid block",event.getApplicationId(),eventType,sourceId));
                                shouldBlock = true;
                                break;
                            }
                        }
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
