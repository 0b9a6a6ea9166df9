package com.elmetor.analytics.api;

/**
 * Attribute names that the trackers write into an event; the sinks map them to their own names.
 */
public enum Keys {

    TYPE("Event.Type"),
    UNIQUE_IDENTIFIER("Event.UniqueId"),
    FEATURE("Event.Feature"),
    SCREEN("Event.Screen"),
    TRIGGER("Event.Trigger"),
    USER_IDENTIFIER("Event.UserIdentifier");

    public final String value;

    Keys(String value) {
        this.value = value;
    }

    public enum Campaign {
        CAMPAIGN_URL("Campaign.URL");

        public final String value;

        Campaign(String value) {
            this.value = value;
        }
    }

    public enum Engagement {
        DESIRED("Engagement.Desired"),
        INTERACTIVE("Engagement.Interactive"),
        USER_INITIATED("Engagement.UserInitiated");

        public final String value;

        Engagement(String value) {
            this.value = value;
        }
    }

    public enum Event {
        LABEL1("Event.Label1"),
        LABEL2("Event.Label2"),
        LABEL3("Event.Label3"),
        LABEL4("Event.Label4"),
        LABEL5("Event.Label5");

        public final String value;

        Event(String value) {
            this.value = value;
        }
    }
}
