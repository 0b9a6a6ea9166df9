package com.ixsarix.core.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.zenrivio.android.diagnostics.Tracer;

import java.util.Calendar;

/**
 * When the clock, date or time zone changes while a disable time is stored, that time is reset to
 * now.
 */
public class TimeChangedReceiver extends BroadcastReceiver {
    private final String tag = this.getClass().getSimpleName();

    private void putLongPref(Context context, String key, long value) {
        SharedPreferences prefs = context.getSharedPreferences("lk_pin_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(key, value);
        // commit() writes synchronously before returning.
        editor.commit();
    }

    private long getLongPref(Context context, String key, long defVal) {
        SharedPreferences prefs = context.getSharedPreferences("lk_pin_pref", Context.MODE_PRIVATE);
        return prefs.getLong(key, defVal);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Tracer.d(tag, "intent action: " + intent.getAction());

        // The default of 0 means no disable time is recorded, and nothing is changed then.
        long endTime = getLongPref(context, "actual_disable_time", 0);
        if (endTime > 0 && (intent.getAction().equals(Intent.ACTION_TIME_CHANGED)
                    || intent.getAction().equals(Intent.ACTION_DATE_CHANGED)
                    || intent.getAction().equals(Intent.ACTION_TIMEZONE_CHANGED))) {
            Tracer.d(tag, "Updating disable time to now due to: " + intent.getAction());
            // Stored in seconds, not milliseconds. For example, 5000 ms is stored as 5. Readers of
            // actual_disable_time must expect seconds.
            putLongPref(context, "actual_disable_time", Calendar.getInstance().getTimeInMillis()/1000);
            Tracer.d(tag, "Updated disable time to now.");
        }
    }
}
