/*
 * Holds the string keys the CSP plugin uses, and each enum constant carries its literal in a
 * public final value field, so callers read Key.value rather than the constant name. The outer
 * constants name per-hit fields. The nested enums group keys by where they are used: preference
 * storage, session-level fields, sink configuration and raw JSON header fields. Values are fixed
 * when the class loads, and no enum holds other state.
 */
package com.elmetor.analytics.plugin.csp.constants;

public enum CSPKeys {

    CSP_HIT_TIME("Event.Time"),
    CSP_APPLICATION_VERSION("Product.App_Version"),
    CSP_JSON_KEY_APP_TRACKER_ID("Application.TrackerId"),
    CSP_JSON_KEY_APP_BUNDLE_ID("Application.Package.Id"),
    CSP_JSON_KEY_APP_NAME("Application.Name"),
    CSP_JSON_KEY_SCREEN_SIZE("Application.ScreenResolution"),
    CSP_JSON_KEY_DEVICE_LOCALE("Product.Culture"),
    CSP_CONFIG_APPLICATION_DEBUG("Application.Debug");

    public final String value;

    CSPKeys(String value) {
        this.value = value;
    }

    public enum SharedPreferenceKeys {

        SHARED_PREFERENCE_DB("CSP_SINK_SHARED_PREF"), // Shared preference store to store the client id
        GUID_CLIENT_ID("GUID_CLIENT_ID"),
        /**
         * CLIENT_ID and GUID_CLIENT_ID are separate entries in the same preference store, so the
         * resolved client id and the generated GUID never overwrite each other.
         */
        CLIENT_ID("CLIENT_ID");

        public final String value;

        SharedPreferenceKeys(String value) {
            this.value = value;
        }
    }

    public enum CSPHighLevelKeys {

        SESSION_ID("Application.SessionId"),
        CLIENT_ID("Application.ClientId"),
        DATA_SOURCE("Application.DataSource"),
        USERAGENT("Application.UserAgent");

        public final String value;

        CSPHighLevelKeys(String value) {
            this.value = value;
        }
    }

    public enum CspConfigurationKeys {

        DATA_INDEXES("dataIndexes"),
        GA_TRACKER_ID("trackerId"),
        STORAGE_CODE("storageCode"),
        RAW_VERSION("rawVersion"),
        EVENT_TYPE("eventType"),
        APPLICATION_ID("applicationId");

        public final String value;

        CspConfigurationKeys(String value) {
            this.value = value;
        }
    }

    /**
     * These header values are lowercase with no dots, unlike the dotted names in the outer enum.
     */
    public enum CSPRawJsonKeys {

        CSP_JSON_HEADER_KEY_APPLICATION_ID("applicationid"),
        CSP_JSON_HEADER_KEY_TIMESTAMP("timestamp"),
        CSP_JSON_HEADER_KEY_STORAGE_CODE("storage_code"),
        CSP_JSON_HEADER_KEY_RAW_VERSION("rawversion"),
        CSP_JSON_HEADER_KEY_EVENT_TYPE("eventtype"),
        CSP_JSON_HEADER_KEY_FIELD_NAME("fieldnames"),
        CSP_JSON_HEADER_KEY_ROOT_EVENT("event");
        public final String value;

        CSPRawJsonKeys(String value) {
            this.value = value;
        }
    }
}
