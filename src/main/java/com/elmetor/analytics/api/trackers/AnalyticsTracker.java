package com.elmetor.analytics.api.trackers;

import android.content.Context;
import android.text.TextUtils;

import com.elmetor.analytics.api.Keys;
import com.elmetor.analytics.framework.BaseEvent;

/**
 * Base class for all Trackers in the Analytics API.
 *
 */
public abstract class AnalyticsTracker extends BaseEvent {

    /**
     * Tracker types and the values sent for them.
     */
    public enum AnalyticsTrackerType {
        /**
         * The string in brackets, not the enum name, is what gets stored under the type key.
         */
        CAMPAIGN("Campaign"),
        SCREEN("Screen"),
        EVENT("Event"),
        TIMING("Timing"),
        EXCEPTION("Exception"),
        TRANSACTION("Transaction");

        AnalyticsTrackerType(final String value) {
            this.value = value;
        }

        public final String value;
    }

    /**
     * "Desired / Undesired" values for the attribute.
     *
     * @param value true for Desired and false for Undesired
     *
     * @return AnalyticsTracker to be able to chain method calls
     */
    public AnalyticsTracker desired(boolean value) {
        // The flag is stored as one of two fixed strings, so it reaches the data as text, not as a
        // boolean.
        return this.add(Keys.Engagement.DESIRED.value, value ? "Desired" : "Undesired");
    }

    /**
     * Adds the value to the DataSet enrichment data; empty values are ignored.
     *
     * @param dataSet the DataSet value to add
     * @return AnalyticsTracker to be able to chain method calls
     */
    public AnalyticsTracker dataSet(String dataSet) {
        // Null and empty values are skipped, so the DataSet enrichment is only touched for real
        // values.
        if (!TextUtils.isEmpty(dataSet)) {
            getEnrichmentData("DataSet").add(dataSet);
        }
        return this;
    }

    /**
     * Set feature e.g. "Security Advisor", "Anti-Malware", "Parental Controls" for the event.
     *
     * @param value the string value of the feature where the event occurred
     * @return AnalyticsTracker to be able to chain method calls
     */
    public AnalyticsTracker feature(final String value) {
        return this.add(Keys.FEATURE.value, value);
    }

    /**
     * Helper function to denote if an analytics tracker is interactive or Non-Interactive.
     *
     * @param value true for a interactive event, false for non-interactive events
     *
     * @return AnalyticsTracker to be able to chain method calls
     */
    public AnalyticsTracker interactive(boolean value) {
        return this.add(Keys.Engagement.INTERACTIVE.value, value ? "Interactive" : "Non Interactive");
    }

    /**
     * The label to represent the event.
     *
     * @param value The name to be assigned to the label.
     * @return AnalyticsTracker to be able to chain method calls
     */
    public AnalyticsTracker label1(final String value) {
        this.add(Keys.Event.LABEL1.value, value);
        return this;
    }

    /**
     * The label to represent the event.
     *
     * @param value The name to be assigned to the label.
     * @return AnalyticsTracker to be able to chain method calls
     */
    public AnalyticsTracker label2(final String value) {
        this.add(Keys.Event.LABEL2.value, value);
        return this;
    }

    /**
     * The label to represent the event.
     *
     * @param value The name to be assigned to the label.
     * @return AnalyticsTracker to be able to chain method calls
     */
    public AnalyticsTracker label3(final String value) {
        this.add(Keys.Event.LABEL3.value, value);
        return this;
    }

    /**
     * The label to represent the event.
     *
     * @param value The name to be assigned to the label.
     * @return AnalyticsTracker to be able to chain method calls
     */
    public AnalyticsTracker label4(final String value) {
        this.add(Keys.Event.LABEL4.value, value);
        return this;
    }

    /**
     * The label to represent the event.
     *
     * @param value The name to be assigned to the label.
     * @return AnalyticsTracker to be able to chain method calls
     */

    public AnalyticsTracker label5(final String value) {
        this.add(Keys.Event.LABEL5.value, value);
        return this;
    }

    /**
     * Sets the event Screen and also marks the event as interactive.
     *
     * @param value the string value of the screen name where the event occurred
     *
     * @return AnalyticsTracker to be able to chain method calls
     */
    public AnalyticsTracker screen(final String value) {
        // Adding a screen also adds the interactive marker with the value "Interactive".
        return this.add(Keys.SCREEN.value, value).interactive(true);
    }

    /**
     * Set Trigger attribute for the event.
     *
     * @param value the string value of the event trigger
     * @return AnalyticsTracker to be able to chain method calls
     */
    public AnalyticsTracker trigger(final String value) {
        return this.add(Keys.TRIGGER.value, value);
    }

    /**
     * Identify current User with an id.
     *
     * @param id the name/ or id of the current user
     * @return AnalyticsTracker to be able to chain method calls
     */
    public AnalyticsTracker userIdentifier(final String id) {
        return this.add(Keys.USER_IDENTIFIER.value, id);
    }

    /**
     * Marks the event as user initiated.
     *
     * @return AnalyticsTracker to be able to chain method calls
     */
    public AnalyticsTracker userInitiated() {
        // Only the positive marker exists; no method records an event as not user initiated.
        return this.add(Keys.Engagement.USER_INITIATED.value, "User Initiated");
    }


    /**
     * This deprecated path hands the context to the base event. The type and identifier are added
     * the same way as in the context-free constructor.
     */
    @Deprecated
    protected AnalyticsTracker(final Context context, final AnalyticsTrackerType type, final String uniqueIdentifier) {
        super(context);
        // Type and unique identifier are added at construction, so every tracker carries them
        // before any chained call.
        super.add(Keys.TYPE.value, type.value);
        super.add(Keys.UNIQUE_IDENTIFIER.value, uniqueIdentifier);
    }

    protected AnalyticsTracker(final AnalyticsTrackerType type, final String uniqueIdentifier) {
        super.add(Keys.TYPE.value, type.value);
        super.add(Keys.UNIQUE_IDENTIFIER.value, uniqueIdentifier);
    }

    @Override
    public final AnalyticsTracker add(final String key, final String value) {
        super.add(key, value);
        return this;
    }
}
