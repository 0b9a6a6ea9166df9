/*
 * Sends telemetry to Google Analytics as a TelemetrySink. configure builds a GA tracker from the
 * configuration, and createKeyMappings supplies the table from high-level keys to GA parameter
 * names. remapKeys turns an incoming map into GA hit parameters, and sendData hands the result to
 * the tracker. Inside remapKeys, campaign hits are first rewritten as events, then the base class
 * remapping runs, followed by three passes that normalize hit types, copy the user identifier and
 * set the interactivity, crash and debug values. The passes mutate and return the same map, and
 * configure must have created a tracker before sendData runs.
 */
package com.elmetor.analytics.plugin.googleanalytics;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.HitBuilders;
import com.elmetor.analytics.framework.AnalyticsContext;
import com.elmetor.analytics.framework.configuration.Configuration;
import com.elmetor.analytics.framework.sink.TelemetrySink;
import com.elmetor.analytics.framework.exception.InitializationException;
import com.elmetor.analytics.plugin.googleanalytics.constants.GAKeys;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class GoogleAnalyticsSinkPlugin extends TelemetrySink {

    /**
     * buildCampaignEvent and normalizeHitType read campaign values under these high-level names;
     * Campaign.URL has no entry in the key table.
     */
    public static final String HIGH_LEVEL_CAMPAIGN_NAME = "Campaign.Name";
    public static final String HIGH_LEVEL_CAMPAIGN_SOURCE = "Campaign.Source";
    public static final String HIGH_LEVEL_CAMPAIGN_MEDIUM = "Campaign.Medium";
    public static final String HIGH_LEVEL_CAMPAIGN_URL = "Campaign.URL";

    public static final String HIGH_LEVEL_HIT_TYPE = "Event.Type";

    /**
     * Created in configure and used by sendData for every hit.
     */
    Tracker tracker;


    public GoogleAnalyticsSinkPlugin(Context context, Configuration configuration) throws InitializationException {
        super(context, configuration);
    }

    @Override
    protected void configure(Configuration configuration) throws InitializationException {

        // A null configuration returns here without creating a tracker.
        if (configuration == null) {
            return;
        }
        com.google.android.gms.analytics.GoogleAnalytics gaInstance = com.google.android.gms.analytics.GoogleAnalytics.getInstance(context);

        // trackerId is the only required setting; a null or empty value stops initialization with
        // an InitializationException.
        String tracker = configuration.getString("trackerId");

        if (TextUtils.isEmpty(tracker)) {
            throw new InitializationException("Mandatory field TrackerId is missing for Google Analytic Plugin");
        }

        // Each optional setting is applied only when present. Numeric values that don't parse
        // throw NumberFormatException out of configure, and Boolean.parseBoolean treats anything
        // other than a case-insensitive true as false.
        if (configuration.getString("dispatchInterval") != null) {
            gaInstance.setLocalDispatchPeriod(Integer.parseInt(configuration.getString("dispatchInterval")));
        }

        if (configuration.getString("dryRun") != null) {
            gaInstance.setDryRun(Boolean.parseBoolean(configuration.getString("dryRun")));
        }

        if (configuration.getString("AppLevelOptout") != null) {
            gaInstance.setAppOptOut(Boolean.parseBoolean(configuration.getString("AppLevelOptout")));
        }

        this.tracker = gaInstance.newTracker(tracker);

        // Advertising id collection is switched on for every tracker, whatever the configuration
        // says.
        this.tracker.enableAdvertisingIdCollection(true);
        if (configuration.getString("SampleFrequency") != null) {
            this.tracker.setSampleRate(Double.parseDouble(configuration.getString("SampleFrequency")));
        }

        if (configuration.getString("SessionTimeout") != null) {
            this.tracker.setSessionTimeout(Long.parseLong(configuration.getString("SessionTimeout")));
        }
    }

    @Override
    protected boolean sendData(Map<String, String> postData) {
        // A null or empty map returns false and nothing is sent.
        if (postData == null || postData.size() == 0) {
            return false;
        }
        // In debug mode the final parameter map is logged as JSON before it is sent.
        if (AnalyticsContext.getInstance().isDebug()) {
            Log.v("GASinkPlugin", "after::" + new JSONObject(postData).toString());
        }
        tracker.send(postData);
        return true;
    }

    @Override
    protected Map<String, String> createKeyMappings() {
        // Each entry maps a dotted high-level key to its GA parameter name. Event.Category and
        // application_debug map to the same parameters that buildCampaignEvent and
        // applyExceptionAndDebugFlags write directly.
        Map<String, String> mapper = new HashMap<>();
        mapper.put(HIGH_LEVEL_HIT_TYPE, GAKeys.GA_HIT_TYPE.value);
        mapper.put("Event.Action", GAKeys.GA_EVENT_ACTION.value);
        mapper.put("Event.Label", GAKeys.GA_EVENT_LABEL.value);
        mapper.put("Event.Value", GAKeys.GA_EVENT_VALUE.value);
        mapper.put("Event.UniqueId", GAKeys.GA_UNIQUE_IDENTIFIER.value);

        mapper.put("Event.Screen", GAKeys.GA_EVENT_SCREEN.value);
        mapper.put("Event.Feature", GAKeys.GA_EVENT_FEATURE.value);
        mapper.put("Event.Trigger", GAKeys.GA_TRIGGER.value);
        mapper.put("Event.UserIdentifier", GAKeys.GA_PRODUCT_USER.value);

        mapper.put("Engagement.Interactive", GAKeys.GA_NON_INTERACTIVE.value);
        mapper.put("Engagement.Desired", GAKeys.GA_DESIRED.value);
        mapper.put("Engagement.UserInitiated", GAKeys.GA_USER_INITIATED.value);

        mapper.put("Event.Category", GAKeys.GA_EVENT_CATEGORY.value);

        mapper.put("Exception.Detail", GAKeys.GA_EXCEPTION_DETAIL.value);
        mapper.put("Exception.Crash", GAKeys.GA_EXCEPTION_CRASH.value);

        mapper.put("Timing.Category", GAKeys.GA_TIMING_CATEGORY.value);
        mapper.put("Timing.Variable", GAKeys.GA_TIMING_VARIABLE.value);
        mapper.put("Timing.Label", GAKeys.GA_TIMING_LABEL.value);
        mapper.put("Timing.Time", GAKeys.GA_TIMING_TIME.value);

        mapper.put(HIGH_LEVEL_CAMPAIGN_NAME, GAKeys.GA_CAMPAIGN_NAME.value);
        mapper.put(HIGH_LEVEL_CAMPAIGN_SOURCE, GAKeys.GA_CAMPAIGN_SOURCE.value);
        mapper.put(HIGH_LEVEL_CAMPAIGN_MEDIUM, GAKeys.GA_CAMPAIGN_MEDIUM.value);

        mapper.put("Product.Affiliate", GAKeys.GA_PRODUCT_AFFILIATE.value);
        mapper.put("Product.Package", GAKeys.GA_PRODUCT_PACKAGE.value);
        mapper.put("Product.License", GAKeys.GA_PRODUCT_LICENSE.value);

        mapper.put("application_debug", GAKeys.GA_CONFIG_APPLICATION_DEBUG.value);
        return mapper;
    }

    @Override
    protected Map<String, String> remapKeys(Map<String, String> telemetryData) {
        // Campaign hits are matched case-insensitively and converted before remapping. The chain
        // below runs innermost first: base remap, hit-type normalization, user identifier, then
        // the flags.
        if ("Campaign".equalsIgnoreCase(telemetryData.get(HIGH_LEVEL_HIT_TYPE))) {
            telemetryData = buildCampaignEvent(telemetryData);
        }
        //Make all hit type values as per GA specification
        return applyExceptionAndDebugFlags(mapUserIdentifier(normalizeHitType(super.remapKeys(telemetryData))));
    }

    private Map<String, String> normalizeHitType(Map<String, String> telemetryData) {
        // Known capitalized type names become GA's lowercase hit types; for example, Screen
        // becomes screenview. Values it doesn't recognize pass through unchanged, including the
        // event already set by buildCampaignEvent.
        if (telemetryData.containsKey(GAKeys.GA_HIT_TYPE.value)) {
            if ("Screen".equals(telemetryData.get(GAKeys.GA_HIT_TYPE.value))) {
                telemetryData.put(GAKeys.GA_HIT_TYPE.value, "screenview");
            } else if ("Event".equals(telemetryData.get(GAKeys.GA_HIT_TYPE.value))) {
                telemetryData.put(GAKeys.GA_HIT_TYPE.value, "event");
            } else if ("Exception".equals(telemetryData.get(GAKeys.GA_HIT_TYPE.value))) {
                telemetryData.put(GAKeys.GA_HIT_TYPE.value, "exception");
            } else if ("Timing".equals(telemetryData.get(GAKeys.GA_HIT_TYPE.value))) {
                telemetryData.put(GAKeys.GA_HIT_TYPE.value, "timing");
            } else if ("Transaction".equals(telemetryData.get(GAKeys.GA_HIT_TYPE.value))) {
                telemetryData.put(GAKeys.GA_HIT_TYPE.value, "transaction");
            }
        } else {
            // When there is no hit type, the Campaign.URL value is removed and parsed by
            // ScreenViewBuilder into campaign parameters, which are then merged into the map.
            if (telemetryData.get(HIGH_LEVEL_CAMPAIGN_URL) != null) {
                HitBuilders.ScreenViewBuilder campaignBuilder = new HitBuilders.ScreenViewBuilder();
                campaignBuilder.setCampaignParamsFromUrl(telemetryData.remove(HIGH_LEVEL_CAMPAIGN_URL));
                telemetryData.putAll(campaignBuilder.build());
            }
        }
        return telemetryData;
    }

    private Map<String, String> applyExceptionAndDebugFlags(Map<String, String> telemetryData) {

        // A crash key with any value is forced to 1, and the interactivity branch is skipped for
        // that hit.
        if (telemetryData.containsKey(GAKeys.GA_EXCEPTION_CRASH.value)) {
            telemetryData.put(GAKeys.GA_EXCEPTION_CRASH.value, "1");
        } else if (telemetryData.containsKey(GAKeys.GA_NON_INTERACTIVE.value)) {
            // Non Interactive sets the non-interactive parameter to 1 and the interactive one to
            // 0, Interactive does the reverse, and any other value is left as it is.
            if ("Non Interactive".equals(telemetryData.get(GAKeys.GA_NON_INTERACTIVE.value))) {
                telemetryData.put(GAKeys.GA_NON_INTERACTIVE.value, "1");
                telemetryData.put(GAKeys.GA_INTERACTIVE.value, "0");
            } else if ("Interactive".equals(telemetryData.get(GAKeys.GA_NON_INTERACTIVE.value))) {
                telemetryData.put(GAKeys.GA_NON_INTERACTIVE.value, "0");
                telemetryData.put(GAKeys.GA_INTERACTIVE.value, "1");
            }
        }

        // The debug value comes from the host app's debuggable flag rather than from
        // AnalyticsContext, so every hit from a debuggable build is tagged.
        boolean appInDebug = ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)
                == ApplicationInfo.FLAG_DEBUGGABLE);
        if (appInDebug) {
            telemetryData.put(GAKeys.GA_CONFIG_APPLICATION_DEBUG.value, "debug");
        }
        return telemetryData;
    }

    private Map<String, String> mapUserIdentifier(Map<String, String> telemetryData) {
        if (telemetryData.containsKey(GAKeys.GA_PRODUCT_USER.value)) {
            // The value is copied rather than moved, so the hit carries it under both the product
            // user and the user identifier parameters.
            telemetryData.put(GAKeys.GA_USER_IDENTIFIER.value, telemetryData.get(GAKeys.GA_PRODUCT_USER.value));
        }
        return telemetryData;
    }

    private Map<String, String> buildCampaignEvent(Map<String, String> telemetryData) {
        telemetryData.put(GAKeys.GA_HIT_TYPE.value, "event");
        telemetryData.remove(HIGH_LEVEL_HIT_TYPE);
        telemetryData.put(GAKeys.GA_EVENT_CATEGORY.value, "Campaign Tracking");
        telemetryData.put(GAKeys.GA_EVENT_ACTION.value, "Campaign: " + telemetryData.get(HIGH_LEVEL_CAMPAIGN_NAME));
        // The label joins source and medium with a slash: google and cpc give google/cpc, source
        // alone gives google/, medium alone gives /cpc, and neither leaves the label unset.
        String campaignLabel = "";

        if ((telemetryData.get(HIGH_LEVEL_CAMPAIGN_SOURCE) != null) && !"".equals(telemetryData.get(HIGH_LEVEL_CAMPAIGN_SOURCE))) {
            campaignLabel = telemetryData.get(HIGH_LEVEL_CAMPAIGN_SOURCE) + '/';
        }

        if ((telemetryData.get(HIGH_LEVEL_CAMPAIGN_MEDIUM) != null) && !"".equals(telemetryData.get(HIGH_LEVEL_CAMPAIGN_MEDIUM))) {
            // If there is no slash, no source was added, because a source label always ends with
            // one.
            if (campaignLabel.indexOf('/') == -1) {
                campaignLabel = '/' + telemetryData.get(HIGH_LEVEL_CAMPAIGN_MEDIUM);
            } else {
                campaignLabel += telemetryData.get(HIGH_LEVEL_CAMPAIGN_MEDIUM);
            }
        }
        if (!"".equals(campaignLabel)) {
            telemetryData.put(GAKeys.GA_EVENT_LABEL.value, campaignLabel);
        }
        return telemetryData;
    }

    /**
     * Accepts any map, including null, and returns true without reading it.
     */
    public boolean userAttribute(Map<String, String> postData) {
        return true;
    }
}
