/*
 * Decides for each event whether its component name passes a configured list. Only shouldSkip has
 * an effect: applyTransform does nothing and isApplicable always returns false. The config
 * supplied through setConfig drives every decision. With no config, no list, an empty list or an
 * event without a component name, the event passes.
 */
package com.zenrivio.csp.internal.base.analytics.filter;

import android.content.Context;

import com.zenrivio.csp.internal.base.analytics.AnalyticsEvent;
import com.zenrivio.csp.internal.base.analytics.AnalyticsPipe;
import com.zenrivio.csp.internal.base.analytics.AnalyticsTransform;
import com.zenrivio.csp.internal.base.analytics.EventConfig;
import com.zenrivio.csp.internal.base.logging.LogManager;

import java.util.ArrayList;

/**
 * Blocks events by component name against the config exclude list. The list acts as a blacklist or
 * a whitelist depending on config.isFlagB().
 */
public class ModuleFilter implements AnalyticsTransform
{
    private static final String tag = ModuleFilter.class.getSimpleName();
    EventConfig config;

    @Override
    public AnalyticsPipe getPipe()
    {
        return AnalyticsPipe.MODULE_FILTER;
    }

    @Override
    public void setContext(Context context) {

    }

    @Override
    public void setConfig(EventConfig config) {
    this.config = config;
}

    @Override
    public boolean shouldSkip(AnalyticsEvent event)
    {
        boolean shouldBlock = false;
        if (config != null && event != null)
        {
            ArrayList<String> excludeList = config.getExcludeList();
            // An empty list turns the filter off in both modes, so an empty whitelist does not
            // block everything.
            if (excludeList != null && !excludeList.isEmpty())
            {
                String module = event.getComponentName();
                if (module != null && !module.isEmpty())
                {
                    boolean found = false;
                    // Matching is case-insensitive equality, not prefix or pattern matching.
                    // "Payments" matches "payments" but not "payments-ui".
                    for (String excluded : excludeList)
                    {
                        if (module.equalsIgnoreCase(excluded))
                        {
                            found = true;
                            break;
                        }
                    }
                    // Example with the list [auth]: component "AUTH" is blocked when isFlagB() is
                    // true and passes when it is false. Component "cart" passes in the first mode
                    // and is blocked in the second.
                    if(config.isFlagB())
                    {
                        //BlackListing
                        shouldBlock = found;
                        if(shouldBlock)
                        {
                            LogManager.info(tag,String.format("blocked event for appid:%s eventtype:%s module:%s reason:Module in Blacklist",event.getApplicationId(),event.getEventType(),module));

                        }
                    }
                    else
                    {
                        //WhiteListing
                        shouldBlock = !found;
                        if(shouldBlock)
                        {
                            LogManager.info(tag,String.format("blocked event for appid:%s eventtype:%s module:%s reason:Module not in whitelist",event.getApplicationId(),event.getEventType(),module));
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
