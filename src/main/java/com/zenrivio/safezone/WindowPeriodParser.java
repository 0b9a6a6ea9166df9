/*
 * Parses a window list such as "10:00:00,16:00:00|21:00:00,04:00:00" into SafeZoneWindow objects.
 * Entries are separated by a vertical bar, each holds a start and an end time joined by a comma,
 * and every time becomes seconds since midnight. Malformed entries are skipped without error, so
 * bad input yields a shorter or empty list.
 */
package com.zenrivio.safezone;

import android.text.TextUtils;
import android.util.Log;

import com.zenrivio.android.diagnostics.Log2;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

class WindowPeriodParser {
    /**
     * Returns seconds since midnight for an HH:mm:ss string, e.g. 16:00:00 gives 57600, or -1 when
     * parsing fails.
     */
    private long parseTime(String time) {
        long value = -1;

        try {
            SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss");
            Date date = format.parse(time);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);

            long hours = calendar.get(Calendar.HOUR_OF_DAY);
            long minutes = calendar.get(Calendar.MINUTE);
            long seconds = calendar.get(Calendar.SECOND);

            value = hours * 3600 + minutes * 60 + seconds;
        } catch (Exception ex) {
            Log2.error("WindowPeriodParser", "parseTime error");

            value = -1;
        }

        boolean isDebug = Log2.isLoggable("WindowPeriodParser", Log.DEBUG);

        if (isDebug) {
            Log2.debug("WindowPeriodParser", "parseTime " + time + " : " + value);
        }

        return value;
    }

    public ArrayList<SafeZoneWindow> parseWindows(String windowPeriod) {
        ArrayList<SafeZoneWindow> windows = new ArrayList<SafeZoneWindow>();

        boolean isDebug = Log2.isLoggable("WindowPeriodParser", Log.DEBUG);

        if (isDebug) {
            Log2.debug("WindowPeriodParser", "parse window period " + windowPeriod);
        }

        if (!TextUtils.isEmpty(windowPeriod)) {
            // The bar is escaped because split takes a regular expression, where an unescaped bar
            // would split between every character.
            String[] ps = windowPeriod.split("\\|");

            if (ps != null) {
                for (String p : ps) {
                    if (TextUtils.isEmpty(p)) {
                        continue;
                    }

                    String[] pts = p.split(",");

                    // An entry needs exactly one comma; extra or missing parts drop it.
                    if (pts == null || 2 != pts.length) {
                        continue;
                    }

                    long start = parseTime(pts[0]);
                    long end = parseTime(pts[1]);

                    // Both times must parse, since -1 from parseTime marks a failure.
                    if (start < 0 || end < 0) {
                        continue;
                    }

                    SafeZoneWindow window = new SafeZoneWindow(start, end);
                    windows.add(window);

                    if (Log2.isLoggable("WindowPeriodParser", Log.DEBUG)) {
                        Log2.debug("WindowPeriodParser", p + " --> " + pts[0] + "&" + pts[1]);
                        Log2.debug("WindowPeriodParser", "add window period : " + window.toString());
                    }
                }
            }
        }

        return windows;
    }
}
