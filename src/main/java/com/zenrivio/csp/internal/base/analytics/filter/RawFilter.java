package com.zenrivio.csp.internal.base.analytics.filter;

import android.content.Context;

import com.zenrivio.csp.internal.base.analytics.AnalyticsEvent;
import com.zenrivio.csp.internal.base.analytics.AnalyticsPipe;
import com.zenrivio.csp.internal.base.analytics.AnalyticsTransform;
import com.zenrivio.csp.internal.base.analytics.EventConfig;
import com.zenrivio.csp.internal.base.analytics.EventFormat;
import com.zenrivio.csp.internal.base.logging.LogManager;

/**
 * removes raw events from the pipeline when raw events are disabled.
 *
 */
public class RawFilter implements AnalyticsTransform
{
    private static final String tag = RawFilter.class.getSimpleName();
    EventConfig config;

    @Override
    public AnalyticsPipe getPipe()
    {
        return AnalyticsPipe.RAW_FILTER;
    }

    @Override
    public void setConfig(EventConfig config) {
        this.config = config;
    }

    @Override
    public void setContext(Context context) {

    }

    /**
     * Only raw-format events are examined, and only while config.isFlagH() is false. Any
     * other format passes, and so does every event when config is null.
     */
    @Override
    public boolean shouldSkip(AnalyticsEvent event)
    {
        boolean shouldBlock = false;
        if (config != null && event != null)
        {
            if (event.getFormat()  == (EventFormat.raw))
            {
                if(!config.isFlagH())
                {
                    //raw not allowed
                    shouldBlock = true;
                    LogManager.info(tag,String.format("blocked event for appid:%s eventtype:%s reason:raw disabled",event.getApplicationId(),event.getEventType()));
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
