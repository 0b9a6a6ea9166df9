package com.zenrivio.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.zenrivio.utils.log.DatabaseLogStore;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * A log whose lines are kept as a string resource and its arguments, so that they read in the
 * locale asked for; newest first.
 */
public class LogStore {

    public static class LogRecord {
        public final long timestamp;
        public final String message;

        LogRecord(long timestamp, String message) {
            this.timestamp = timestamp;
            this.message = message;
        }
    }

    public static class LogCursor {
        private final Iterator<LogRecord> records;

        LogCursor(List<LogRecord> records) {
            this.records = records.iterator();
        }

        /** The next record, or null after the last. */
        public LogRecord next() {
            return records.hasNext() ? records.next() : null;
        }

        public void close() {
        }
    }

    private final DatabaseLogStore store;

    public LogStore(Context context, String name) {
        store = new DatabaseLogStore(context.getApplicationContext(), name);
    }

    public void add(int resId, Object... args) {
        store.add(System.currentTimeMillis(), resId, 0, 0, args);
    }

    public void clear() {
        store.clear();
    }

    public LogCursor read(Context context, Locale locale) {
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(locale);
        Resources res = context.createConfigurationContext(config).getResources();
        List<LogRecord> out = new ArrayList<LogRecord>();
        for (com.zenrivio.utils.log.LogRecord r : store.getAll()) {
            out.add(new LogRecord(r.timestamp, res.getString(r.type, (Object[]) r.args)));
        }
        return new LogCursor(out);
    }
}
