package com.zenrivio.datareport;

import android.content.Context;

/**
 * The consent gate of data monetization: nothing is collected or sent unless the feature is
 * switched on and the user accepted the consent. Both are off until set.
 */
public final class DataReportChecker {

    /** The value of "monetization_acc_status" once the consent is accepted. */
    public static final int CONSENT_ACCEPTED = 2;

    private DataReportChecker() {
    }

    public static boolean isDisabled(Context context) {
        return !DataMonetizationSettings.getBoolean(context, "feature_switch", false);
    }

    /** The feature is on, so the device can take part once the user agrees. */
    public static boolean isEligible(Context context) {
        return !isDisabled(context);
    }

    public static boolean isConsentAccepted(Context context) {
        return DataMonetizationSettings.getInt(context, "monetization_acc_status", 0) == CONSENT_ACCEPTED;
    }

    /** Data is collected and sent only with the feature on and the consent given. */
    public static boolean isEnabled(Context context) {
        return isEligible(context) && isConsentAccepted(context);
    }

    public static boolean isDataReportEnabled(Context context) {
        return isEnabled(context);
    }

    /** The consent may be asked for while the feature is on and it was not given yet. */
    public static boolean canShowConsent(Context context) {
        return isEligible(context) && !isConsentAccepted(context);
    }

    public static boolean shouldShowConsent(Context context) {
        return canShowConsent(context) && DataMonetizationSettings.getBoolean(context, "consent_mainscreen", false);
    }

    public static boolean isConsentNeeded(Context context, DataMonetizationSettings.WidgetConfig config) {
        return canShowConsent(context) && DataMonetizationSettings.getBoolean(context, config.key, false);
    }

    /** Where the consent was given, or "" while it was not. */
    public static String getConsentCohort(Context context) {
        return isConsentAccepted(context) ? DataMonetizationSettings.getString(context, "acceptance_trigger", "") : "";
    }
}
