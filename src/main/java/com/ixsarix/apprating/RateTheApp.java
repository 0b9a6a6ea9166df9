package com.ixsarix.apprating;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

/**
 * The rate-the-app prompt: whether the feedback popup is due (it is asked for once per run, and
 * never again once the user turned it off), and the rating screen that it opens.
 */
public final class RateTheApp {
    private static final String PREFS = "rate_the_app";
    private static volatile boolean popupRequested = false;

    private RateTheApp() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Whether the feedback popup is to be shown now. */
    public static boolean showFeedbackPopup(Context context) {
        return popupRequested && !prefs(context).getBoolean("popup_off", false);
    }

    /** Asks for the feedback popup (true) or withdraws the request (false). */
    public static void showFeedbackPopup(boolean show) {
        popupRequested = show;
    }

    public static void showRatingDialog(Activity activity) {
        activity.startActivity(new Intent().setClassName(activity, "com.ixsarix.activities.AppRatingActivity"));
    }

    /** Turns the popup off for good, unless askAgain. */
    public static void turnOffPopup(Context context, boolean askAgain) {
        prefs(context).edit().putBoolean("popup_off", !askAgain).apply();
    }

    /** Records when the user last answered the rating screen. */
    public static void saveState(Context context) {
        prefs(context).edit().putLong("answered_at", System.currentTimeMillis()).apply();
    }

    public static boolean isAmazonDevice(Context context) {
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }
}
