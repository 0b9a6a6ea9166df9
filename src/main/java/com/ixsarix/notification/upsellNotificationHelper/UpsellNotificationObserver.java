package com.ixsarix.notification.upsellNotificationHelper;

/**
 * Told by UpsellNotificationManager when the upsell bar comes up or goes away. Its implementers
 * name these events differently (shown/updated, cancel/dismissed), so each name has a no-op body
 * and the manager calls both names of an event; trial start and end are told by whoever starts
 * or ends the trial.
 */
public interface UpsellNotificationObserver {
    default void onNotificationShown() {}

    default void onUpsellUpdated() {}

    default void onCancel() {}

    default void onUpsellDismissed() {}

    default void onTrialStarted() {}

    default void onTrialEnded() {}
}
