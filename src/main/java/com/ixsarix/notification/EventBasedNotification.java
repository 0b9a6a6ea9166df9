package com.ixsarix.notification;

import android.content.Context;

import com.ixsarix.dataStorage.AppConfigStore;

/**
 * Events that call for a check of the device (an app added, storage mounted): each is recorded with
 * its time until it is cleared, and one pending event is enough to hold back the upsell notification.
 */
public class EventBasedNotification {

    public enum EventTypes {
        PACKAGE_ADDED("EventPackageAdded"), MEDIA_MOUNTED("EventMediaMounted");

        private final String key;

        EventTypes(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }

    public static void handlePackageAdded(Context context) {
        AppConfigStore.getInstance(context).recordEventTime(EventTypes.PACKAGE_ADDED);
    }

    public static void handleMediaMounted(Context context) {
        AppConfigStore.getInstance(context).recordEventTime(EventTypes.MEDIA_MOUNTED);
    }

    public static void clearEvent(Context context) {
        for (EventTypes type : EventTypes.values()) {
            AppConfigStore.getInstance(context).setLongPref(type.getKey(), 0L);
        }
    }

    public static boolean isEventNotificationShowing(Context context) {
        for (EventTypes type : EventTypes.values()) {
            if (AppConfigStore.getInstance(context).getEventTime(type) > 0) {
                return true;
            }
        }
        return false;
    }

    /** An update of the app starts with no pending events. */
    public static void onAppUpgrade(Context context) {
        clearEvent(context);
    }
}
