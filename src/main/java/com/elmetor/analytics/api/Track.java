package com.elmetor.analytics.api;

import android.content.Context;
import android.text.TextUtils;

import com.elmetor.analytics.api.trackers.CampaignTracker;
import com.elmetor.analytics.api.trackers.EventTracker;
import com.elmetor.analytics.api.trackers.ExceptionTracker;
import com.elmetor.analytics.api.trackers.RawTracker;
import com.elmetor.analytics.api.trackers.ScreenTracker;
import com.elmetor.analytics.api.trackers.TimingTracker;
import com.elmetor.analytics.framework.AnalyticsComponent;
import com.elmetor.analytics.framework.AnalyticsContext;
import com.elmetor.analytics.framework.attribute.AttributeMap;
import com.elmetor.analytics.framework.configuration.IConfigurationManager;
import com.elmetor.analytics.framework.exception.InitializationException;

/**
 * The main interface to log Analytics data.
 *
 */

public class Track {

    /**
     * The {@link Context} passed to {@link #initialize(Context, IConfigurationManager)}.
     */
    private static Context context;

    /**
     * Create a campaign tracker for the value passed in.
     *
     * @param value The campaign value.
     * @return CampaignTracker object that the attributes can be added to.
     */
    public static CampaignTracker campaign(final String value) {
        // Each factory call returns a new tracker, and no tracker state is shared between calls.
        return new CampaignTracker(value);
    }

    /**
     * Create a campaign tracker from a campaign url.
     *
     * @param value The campaign url; it is not added when empty.
     * @return RawTracker object that the attributes can be added to.
     */
    public static RawTracker campaignUrl(final String value) {
        RawTracker tracker = new RawTracker();
        // A null or empty url gives a tracker without the campaign url key rather than an error.
        if (!TextUtils.isEmpty(value)) {
            tracker.add(Keys.Campaign.CAMPAIGN_URL.value, value);
        }

        return tracker;
    }

    /**
     * Create an analytics event tracker.
     *
     * @param category The category of the event being triggered.
     * @return The object to assign attributes to.
     * @see EventTracker The EventTracker where the optional parameters can be assigned.
     */
    public static EventTracker event(final String category) {
        return new EventTracker(category);
    }

    /**
     * Create an analytics exception tracker.
     *
     * @param value The name of the exception (e.g. ANR, Crash).
     * @return ExceptionTracker Object that the attributes can be added to.
     */
    public static ExceptionTracker exception(final String value) {
        return new ExceptionTracker(value);
    }

    /**
     * Initialize the Analytics SDK with the configuration details.
     *
     * @param context the Context of the Library (any Application Context)
     * @param cfg     a {@link IConfigurationManager} with all of the configuration fields required.
     * @throws InitializationException - thrown when there is a problem initializing the SDK.
     */
    public static void initialize(final Context context, final IConfigurationManager cfg) throws InitializationException {
        // The context is stored before it is checked, so a null argument replaces any earlier
        // context before the NullPointerException is thrown.
        Track.context = context;

        if (Track.context == null) {
            throw new NullPointerException("Context is null");
        }

        // Both null checks run before the analytics context is called, so a failed check leaves
        // that context as it was.
        if (cfg == null) {
            throw new NullPointerException("Configuration Manager is null");
        }

        // An InitializationException from the analytics context is not caught here and reaches the
        // caller.
        AnalyticsContext.getInstance().initialize(Track.context, cfg);

    }

    /**
     * Create a screen tracker for the value passed in.
     *
     * @param value - The screen name to use for the tracker.
     * @return ScreenTracker Object that the attributes can be added to.
     */
    public static ScreenTracker screen(final String value) {
        return new ScreenTracker(value);
    }

    /**
     * Create an analytics timing tracker.
     *
     * @param value The name of the event being logged (e.g. loadResource)
     * @return TimingTracker Object that the attributes can be added to.
     */
    public static TimingTracker timing(final String value) {
        return new TimingTracker(value);
    }

    /**
     * Create a holder for user identifiers and custom attributes.
     *
     * @return AttributeMap to hold user identifier and custom attributes.
     */
    public static AnalyticsComponent userAttribute() {
        // The map is returned through the AnalyticsComponent type, so callers only see that
        // interface.
        return new AttributeMap();
    }

}
