/*
 * Requests a location update at most once per daily time window. The constructor turns a
 * configured window list into SafeZoneWindow objects. send() maps the current time of day to the
 * first window containing it and reads the last send time stored in WsConfig under that window's
 * key. Only if the window's whole duration has passed does it ask for the location and store the
 * current epoch seconds.
 */
package com.zenrivio.safezone;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.zenrivio.android.diagnostics.Log2;
import com.ixsarix.core.WsConfig;
import com.ixsarix.commands.CommandWrapper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public final class SafeZoneSender {
    private static final String FEATURE_TAG = "SafeZoneSender";

    private Context appContext;

    /**
     * Filled in the constructor and only read afterwards; an unparsable setting leaves it empty,
     * so no window matches and send() does nothing.
     */
    private ArrayList<SafeZoneWindow> windows = new ArrayList<SafeZoneWindow>();

    public SafeZoneSender(Context context) {
        appContext = context.getApplicationContext();
        loadWindows(WsConfig.getString(appContext,
                "windowperiod_safezone_location", "10:00:00,16:00:00|21:00:00,04:00:00"));
    }

    private void loadWindows(String windowPeriod) {
        windows.clear();
        WindowPeriodParser parser = new WindowPeriodParser();
        ArrayList<SafeZoneWindow> sws = parser.parseWindows(windowPeriod);

        for (SafeZoneWindow safeZoneWindow : sws) {
            windows.add(safeZoneWindow);
        }
    }

    /**
     * Returns the first window, in configured order, whose range holds the given seconds since
     * midnight, or null if none does; overlapping windows are resolved by list order.
     */
    private SafeZoneWindow findWindow(long time) {
        SafeZoneWindow sw = null;

        for (SafeZoneWindow w : windows) {
            if (w.contains(time)) {
                sw = w;
                break;
            }
        }

        boolean isDebug = Log2.isLoggable(FEATURE_TAG, Log.DEBUG);
        if (isDebug) {
            Log2.debug(FEATURE_TAG, "search matched window via time : " + time);
            if (sw != null) {
                Log2.debug(FEATURE_TAG, "matched window period " + sw.toString());
            }
        }

        return sw;
    }

    /**
     * if valid return SafeZone Window else return null
     *
     * @return
     */
    private SafeZoneWindow checkWindow() {
        boolean isValid = false;

        Calendar calendar = Calendar.getInstance(Locale.getDefault());
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);

        // Seconds since local midnight, for example 21:30:15 gives 21*3600+30*60+15 = 77415, the
        // same scale SafeZoneWindow uses.
        long time = hour * 3600 + minute * 60 + second;
        // Epoch seconds are kept apart because the history compares absolute times, while window
        // matching needs only the time of day.
        long seconds = calendar.getTimeInMillis();
        seconds /= 1000;

        SafeZoneWindow window = findWindow(time);

        if (window != null) {
            String history = WsConfig.getString(appContext, window.toString(), null);

            isValid = checkHistory(window, history, seconds);
        }

        boolean isDebug = Log2.isLoggable(FEATURE_TAG, Log.DEBUG);
        if (isDebug) {
            Log2.debug(FEATURE_TAG, "checkSafeZoneWindowPeriod " + isValid);
            if (window != null) {
                Log2.debug(FEATURE_TAG, "valid window period: " + window.toString());
            }
        }

        return (isValid ? window : null);
    }

    private boolean checkHistory(SafeZoneWindow sw, String history, long seconds) {
        boolean isValid = true;
        long oldSeconds = -1;

        // Sending is allowed when there is no history, when it cannot be parsed (oldSeconds stays
        // -1), when the stored time lies in the future, or when more than the window's duration
        // has elapsed; for a 21600-second window, a send 3600 seconds ago blocks and one 21601
        // seconds ago allows.
        if (sw == null || TextUtils.isEmpty(history)) {
            isValid = true;
        } else {
            try {
                oldSeconds = Long.parseLong(history);
            } catch (Exception e) {
                Log2.error(FEATURE_TAG, "parse history time error");
                oldSeconds = -1;
            }

            // Valid unless the last send happened within this window's duration
            isValid = oldSeconds < 0 || oldSeconds > seconds || sw.getDuration() < (seconds - oldSeconds);
        }

        boolean isDebug = Log2.isLoggable(FEATURE_TAG, Log.DEBUG);
        if (isDebug) {
            Log2.debug(FEATURE_TAG, sw.toString() + " , " + history + " , " + seconds);
            Log2.debug(FEATURE_TAG, "check history " + isValid);
        }

        return isValid;
    }

    private boolean saveHistory(SafeZoneWindow window) {
        boolean canSend = false;
        if (window == null) {
            canSend = false;
        } else {
            Calendar calendar = Calendar.getInstance(Locale.getDefault());
            long seconds = calendar.getTimeInMillis();
            seconds /= 1000;

            // Keyed by the window's string form, so each window keeps its own timestamp and
            // changing SafeZoneWindow.toString() would leave earlier history unread.
            WsConfig.putString(appContext, window.toString(), String.valueOf(seconds));

            if (Log2.isLoggable(FEATURE_TAG, Log.DEBUG)) {
                Log2.debug(FEATURE_TAG, "save history" + window.toString() + " , " + seconds);
            }
            canSend = true;
        }

        return canSend;
    }

    public void send() {
        SafeZoneWindow window = checkWindow();

        if (window != null) {
            CommandWrapper.requestLocation(appContext.getApplicationContext(), false, true);
            saveHistory(window);
        }
    }
}
