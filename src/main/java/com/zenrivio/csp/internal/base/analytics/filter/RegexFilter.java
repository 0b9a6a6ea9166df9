/*
 * Matches each non-raw event against regex rules from the config filter. Depending on
 * config.isFlagB(), it blocks the event either on a match or on the lack of one. shouldSkip builds
 * a copy of the event with lowercased data keys. It then evaluates the rules in order through
 * evaluateRule, which uses matchesAll or matchesAny for each rule, and stops at the first rule
 * that matches. Rules whose evaluation throws are counted as invalid and skipped, and if every
 * rule is invalid the event passes.
 */
package com.zenrivio.csp.internal.base.analytics.filter;

import android.content.Context;

import com.zenrivio.csp.internal.base.analytics.AnalyticsEvent;
import com.zenrivio.csp.internal.base.analytics.AnalyticsPipe;
import com.zenrivio.csp.internal.base.analytics.AnalyticsTransform;
import com.zenrivio.csp.internal.base.analytics.EventConfig;
import com.zenrivio.csp.internal.base.analytics.EventFormat;
import com.zenrivio.csp.internal.base.analytics.EventHeader;
import com.zenrivio.csp.internal.base.logging.LogManager;
import com.zenrivio.csp.internal.constants.ResultHolder;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegexFilter implements AnalyticsTransform
{
    private static final String tag = RegexFilter.class.getSimpleName();
    EventConfig config;

    @Override
    public AnalyticsPipe getPipe()
    {
        return AnalyticsPipe.REGEX_FILTER;
    }

    @Override
    public void setContext(Context context) {

    }

    @Override
    public void setConfig(EventConfig config) {
        this.config = config;
    }

    /*
     * Evaluates single rule
     */
    private ResultHolder<Boolean> evaluateRule(AnalyticsEvent event, EventHeader eventHeader)
    {
        // The result carries two values. The value says whether the rule matched, and the flag
        // says whether evaluation completed. It starts as "no match, valid", and only an exception
        // clears the flag.
        ResultHolder<Boolean> result = new ResultHolder<>();
        result.setValue(false);
        result.setFlag(true);
        // Any exception in either branch, such as an invalid pattern or a null map, lands in the
        // catch below. The catch clears the flag while the value stays false.
        try
        {
            // Rules marked isAndroid need every header key and then every data key to match. Other
            // rules succeed as soon as any single header or data key matches. In both modes, rule
            // keys the event lacks are skipped. A rule whose keys are all absent therefore matches
            // in the all-keys mode but not in the any-key mode.
            if(eventHeader.isAndroid())
            {
                if(matchesAll(event.getParams(),eventHeader.getHeader()))
                {
                    boolean eventMatches = matchesAll(event.getEventData(),eventHeader.getData());
                    result.setValue(eventMatches);
                }
            }
            else
            {
                if(matchesAny(event.getParams(),eventHeader.getHeader()))
                {
                    //matches.
                    result.setValue(true);
                }
                else
                {
                    boolean eventMatches = matchesAny(event.getEventData(),eventHeader.getData());
                    result.setValue(eventMatches);
                }
            }

        }
        catch (Exception e)
        {
            //invalid regex expression
            result.setFlag(false);
        }
        return result;
    }

    /*
     * Search all rule headers for match. Returns true if any one match is found
     */
    private boolean matchesAny(HashMap<String,String> params, HashMap<String,String> header)
    {
        boolean matches = false;
        // Returns true at the first header key that is present in params and whose pattern is
        // found in its value. An empty header map gives false.
        for (String rKey : header.keySet())
        {
            if (params.containsKey(rKey))
            {
                //both rule and input has the key
                String regex = header.get(rKey);
                String value = params.get(rKey);
                // The pattern is compiled on every call with CASE_INSENSITIVE. find() accepts a
                // match anywhere in the value, so the regex "err" matches "Fatal ERROR".
                Pattern pattern = Pattern.compile(regex,Pattern.CASE_INSENSITIVE);
                Matcher matcher = pattern.matcher(value);
                if (matcher.find())
                {
                    matches = true;
                    LogManager.debug(tag, String.format("Match for Key:%s value:%s",rKey,params.get(rKey)));
                    break;
                }
            }
        }
        return matches;
    }


    /*
     * Search all rule headers for match. Return true if all the rules match
     */
    private boolean matchesAll(HashMap<String,String> params, HashMap<String,String> header)
    {
        // Starts true, so an empty header map, or one whose keys are all missing from params,
        // counts as a match. The first pattern that fails makes the method return false.
        boolean matches = true;
        for (String rKey : header.keySet())
        {
            if (params.containsKey(rKey))
            {
                //both rule and input has the key
                String regex = header.get(rKey);
                String value = params.get(rKey);
                Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
                Matcher matcher = pattern.matcher(value);
                if (matcher.find())
                {
                    //success. evaluate next
                    continue;
                }
                else
                {
                    matches = false;
                    LogManager.debug(tag, String.format("Match failed for Key:%s value:%s",rKey,params.get(rKey)));
                    break;
                }
            }
        }
        return matches;
    }

    @Override
    public boolean shouldSkip(AnalyticsEvent event)
    {
        boolean shouldBlock = false;
        if (event != null && config!=null)
        {
            // Raw events pass without any rule being evaluated.
            if(event.getFormat() == EventFormat.raw)
            {
                //not used for raw events
                return false;
            }

            // A null filter skips this whole block and the event passes. An empty filter lets the
            // event pass through the early return below.
            if(config.getFilter() != null)
            {
                if(config.getFilter().isEmpty())
                {
                    //globally disabled.
                    return false;
                }

                String appId = event.getApplicationId();
                String eventType = event.getEventType();
                String module = event.getComponentName();

                ResultHolder<Boolean> result = new ResultHolder<>();
                //hold lowercase values for matching
                AnalyticsEvent fakeLogType = new AnalyticsEvent();
                // The copy takes the original params as given and rebuilds the event data with
                // lowercased keys, leaving the values untouched. Rule data keys must therefore be
                // lowercase to match. Header keys are compared against the params keys exactly as
                // the event stores them.
                fakeLogType.setFormat(event.getFormat());
                fakeLogType.setParams(event.getParams());
                HashMap<String,String> eventData = event.getEventData();
                if(eventData != null)
                {
                    Iterator paramIterator = eventData.keySet().iterator();
                    while (paramIterator.hasNext())
                    {
                        String key = (String) paramIterator.next();
                        String paramKey = key;
                        if(paramKey != null)
                        {
                            paramKey = paramKey.toLowerCase();
                        }
                        String value = eventData.get(key);
                        fakeLogType.putEventData(paramKey,value,false);
                    }
                }

                List<EventHeader> headers = config.getFilter().getHeaders();
                // Counts the rules that threw, so a rule set that is entirely invalid can be told
                // apart from one where nothing matched.
                int invalidCount = 0;
                for (EventHeader rule : headers)
                {
                    // result is overwritten on each pass. After the loop it holds the first
                    // matching rule's outcome or, if none matched, the outcome of the last rule
                    // evaluated, whose value is false.
                    result = evaluateRule(fakeLogType,rule);
                    if(!result.getFlag())
                    {
                        LogManager.info(tag,"Regex rule invalid :" + rule.getId());
                        invalidCount++;
                        continue;
                    }

                    if(result.getValue() != null && result.getValue())
                    {
                        LogManager.debug(tag, String.format(" regex match : appid:%s eventtype:%s module:%s regexrule:%s",appId,eventType, module,rule.getId()));
                        break;
                    }
                }

                // With no headers at all, both counts are zero and the event passes here as well.
                if(invalidCount == headers.size())
                {
                    //all rules invalid. allow the event
                    LogManager.debug(tag, String.format("All rules invalid for : appid:%s eventtype:%s module:%s",appId,eventType, module));
                    return false;
                }

                // Example with two valid rules where only the second matches: the loop stops on it
                // with value true, so blacklist mode blocks the event and whitelist mode lets it
                // through. If neither rule matched, the value is false and the outcomes swap.
                if(config.isFlagB())
                {
                    //BlackListing
                    shouldBlock = result.getValue() != null && result.getValue();
                    if(shouldBlock)
                    {
                        LogManager.debug(tag,String.format("blocked event for appid:%s eventtype:%s module:%s reason:Module in Blacklist",appId,eventType,module));

                    }
                }
                else
                {
                    //WhiteListing
                    shouldBlock = result.getValue() != null && !result.getValue();
                    if(shouldBlock)
                    {
                        LogManager.debug(tag,String.format("blocked event for appid:%s eventtype:%s module:%s reason:Module not in whitelist",appId,eventType,module));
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
