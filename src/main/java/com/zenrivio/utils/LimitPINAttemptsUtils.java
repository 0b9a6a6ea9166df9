package com.zenrivio.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.zenrivio.resources.ResourceIds;
import com.zenrivio.wsstorage.ConfigManager;

import java.util.LinkedHashSet;

/**
 * Limits the wrong PINs typed on the PIN screens: after ConfigManager's maximum of failed attempts,
 * PIN entry is locked for the configured lock duration. While locked, every registered TextSink is
 * disabled and shown the time left; when the time is up they are enabled again and the text is
 * cleared. The count and the end of the lock are kept in preferences, so they outlive the screens.
 */
public class LimitPINAttemptsUtils {
    private static final String PREFS = "pin_attempts";
    private static LimitPINAttemptsUtils instance;

    private final Context context;
    private final SharedPreferences prefs;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final LinkedHashSet<TextSink> sinks = new LinkedHashSet<TextSink>();
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            refresh();
        }
    };

    private LimitPINAttemptsUtils(Context context) {
        this.context = context.getApplicationContext();
        prefs = this.context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static synchronized LimitPINAttemptsUtils getInstance(Context context) {
        if (instance == null) {
            instance = new LimitPINAttemptsUtils(context);
        }
        return instance;
    }

    public synchronized void registerListener(TextSink sink) {
        sinks.add(sink);
    }

    public synchronized void unregisterListener(TextSink sink) {
        sinks.remove(sink);
    }

    public int getFailedAttemptCount() {
        return prefs.getInt("failed", 0);
    }

    public boolean isLocked() {
        return System.currentTimeMillis() < prefs.getLong("locked_until", 0L);
    }

    /** A right PIN: the count starts again. */
    public void reset() {
        prefs.edit().putInt("failed", 0).putLong("locked_until", 0L).apply();
        refresh();
    }

    /**
     * Counts a wrong PIN. Returns true when the attempt locked PIN entry (or it was locked already):
     * the sinks then show the time left, and the caller shows nothing else.
     */
    public boolean handleFailedAttempt(PINUtils.PIN_CHECK result, String pin) {
        if (isLocked()) {
            refresh();
            return true;
        }
        int failed = getFailedAttemptCount() + 1;
        ConfigManager config = ConfigManager.getInstance(context);
        if (failed < config.getMaxPinAttempts()) {
            prefs.edit().putInt("failed", failed).apply();
            return false;
        }
        prefs.edit().putInt("failed", 0)
                .putLong("locked_until", System.currentTimeMillis() + config.getLockDuration()).apply();
        refresh();
        return true;
    }

    /** Tells the sinks the current state; while locked, again every second. */
    public void refresh() {
        handler.removeCallbacks(tick);
        long left = prefs.getLong("locked_until", 0L) - System.currentTimeMillis();
        TextSink[] targets;
        synchronized (this) {
            targets = sinks.toArray(new TextSink[0]);
        }
        CharSequence text = left > 0 ? context.getString(ResourceIds.StringRes.ws_pin_attempts_locked,
                (left + 999) / 1000) : null;
        for (TextSink sink : targets) {
            sink.setEnabled(left <= 0);
            sink.append3(text);
        }
        if (left > 0) {
            handler.postDelayed(tick, 1000L);
        }
    }
}
