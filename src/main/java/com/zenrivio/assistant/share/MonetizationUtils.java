/*
 * Decides from the floating window status whether a data consent prompt should be shown.
 */
package com.zenrivio.assistant.share;

import android.content.Context;
import android.util.Log;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.datareport.DataMonetizationSettings;
import com.zenrivio.datareport.DataReportChecker;
import com.zenrivio.floatingwindow.StatusManager;

public class MonetizationUtils {

    public static boolean shouldShowConsent(Context context, StatusManager.Status status) {
        boolean isAllowed = false;
        // Only Safe and Reminding map to a widget colour to check; every other status returns
        // false without asking DataReportChecker.
        if (StatusManager.Status.Safe == status) {
            isAllowed = DataReportChecker.isConsentNeeded(context, DataMonetizationSettings.WidgetConfig.GREEN);
        } else if (StatusManager.Status.Reminding == status) {
            isAllowed = DataReportChecker.isConsentNeeded(context, DataMonetizationSettings.WidgetConfig.ORANGE);
        }
        // The check avoids building the log string when debug logging is off.
        if (Log2.isLoggable("AssistantMonetizationUtils", Log.DEBUG)) {
            Log2.debug("AssistantMonetizationUtils", "Should show consent: " + isAllowed);
        }
        return isAllowed;
    }
}
