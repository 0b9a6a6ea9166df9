/*
 * Buffers tracked events in memory, saves them to an SQLite table and writes that table out to
 * text files. EventTracker reaches startEvent, endEvent, flush and close, which touch the buffers
 * only under this object's monitor and may wake the worker thread that the constructor starts. In
 * run, that thread swaps out the set of changed events and saves it outside the lock, and it dumps
 * ended rows when the daily dump is due. On close it saves everything still open and dumps the
 * whole table.
 */
package com.zenrivio.android.diagnostics;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.os.Environment;
import android.os.Process;
import android.os.SystemClock;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

/**
 * The event repository that maintains an in-memory buffer for active and newly retired
 * {@link EventTracker.TrackedEvent} objects, a database-based persistence layer, and
 * a periodic file dump that runs once a day.
 * <p>
 * Buffered events are saved to the database at most every two minutes, or when a dump
 * is due. Events that are still active (for having no end-recording) stay in memory
 * until they end or the repository is closed.
 */
final class EventRepository implements Closeable, Runnable {
    /**
     * One row of tbl_events. databaseId stays -1 until the first save inserts the row, and the end
     * fields stay 0 until endEvent, which is how a dump tells ended events from open ones.
     */
    private static class PendingEvent {
        long databaseId = -1L;
        final String type;
        final String component;
        final String tag;

        final long utcAtStart;
        final long elapsedAtStart;
        long elapsedAtEnd;
        final long upAtStart;
        long upAtEnd;

        PendingEvent(EventTracker.TrackedEvent event, long utcAtStart, long elapsedAtStart, long upAtStart) {
            type = event.getType();
            component = event.getComponent();
            tag = event.getName();

            this.utcAtStart = utcAtStart;
            this.elapsedAtStart = elapsedAtStart;
            elapsedAtEnd = 0L;
            this.upAtStart = upAtStart;
            upAtEnd = 0L;
        }
    }

    private static class EventDatabaseHelper extends SQLiteOpenHelper {
        EventDatabaseHelper(Context context) {
            super(context.getApplicationContext(), "debug.events", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // No key column is declared; saveToDatabase matches rows by SQLite's implicit rowid,
            // which insert returns.
            db.execSQL(
                    "CREATE TABLE IF NOT EXISTS tbl_events (" +
                        "type TEXT NOT NULL, " +
                        "component TEXT NOT NULL, " +
                        "tag TEXT NOT NULL, " +

                        "utc_at_start INTEGER NOT NULL, " +
                        "elapsed_mills_at_start INTEGER NOT NULL, " +
                        "elapsed_mills_at_end INTEGER NOT NULL DEFAULT 0, " +
                        "up_mills_at_start INTEGER NOT NULL, " +
                        "up_mills_at_end INTEGER NOT NULL DEFAULT 0" +
                    ");"
            );
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // no-op
        }
    }

    private final SQLiteOpenHelper dbHelper;
    private final File logDir;
    /**
     * Started events keyed by TrackedEvent id, removed when they end.
     */
    private final HashMap<String, PendingEvent> openEvents = new HashMap<String, PendingEvent>();
    /**
     * Events changed since the last save; the worker swaps in a new set rather than clearing this
     * one.
     */
    private HashSet<PendingEvent> readyEvents;
    private long lastFlushElapsed;
    private long lastDumpElapsed;
    /**
     * CPU time baseline, so each dump reports only the CPU time used since the previous dump or
     * since construction.
     */
    private long lastCpuTime;
    private boolean closed = false;

    /**
     * Expects the cursor to be on a row already, since the do-while writes the current row before
     * moving.
     */
    private void dumpToFile(Cursor cursor) throws IOException {
        if (!logDir.exists()) {
            logDir.mkdirs();
        }

        File logFile;
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy.MM.dd_HH.mm.ss", Locale.US);
        // The name has one-second resolution and the stream appends, so two dumps in the same
        // second share one file.
        logFile = new File(logDir, "event_" + fmt.format(new Date()) + ".txt");

        Writer writer = new OutputStreamWriter(new FileOutputStream(logFile, true), "UTF-8");
        try {
            StringBuilder str = new StringBuilder();
            int ct, et_start, et_end, pt_start, pt_end;
            fmt = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss", Locale.US);

            int ord_type = cursor.getColumnIndex("type");
            int ord_component = cursor.getColumnIndex("component");
            int ord_tag = cursor.getColumnIndex("tag");
            ct = cursor.getColumnIndex("utc_at_start");
            et_start = cursor.getColumnIndex("elapsed_mills_at_start");
            et_end = cursor.getColumnIndex("elapsed_mills_at_end");
            pt_start = cursor.getColumnIndex("up_mills_at_start");
            pt_end = cursor.getColumnIndex("up_mills_at_end");

            do {
                str.setLength(0);
                str.append(fmt.format(new Date(cursor.getLong(ct))));
                str.append('\t');
                str.append(cursor.getString(ord_type));
                str.append('\t');
                str.append(cursor.getString(ord_component));
                str.append('\t');
                str.append(cursor.getString(ord_tag));
                str.append('\t');
                str.append(cursor.getLong(et_start));
                str.append('\t');
                str.append(cursor.getLong(et_end));
                str.append('\t');
                str.append(cursor.getLong(pt_start));
                str.append('\t');
                str.append(cursor.getLong(pt_end));
                str.append('\n');

                writer.write(str.toString());
            } while (cursor.moveToNext());

            final long lastCpu = lastCpuTime;
            lastCpuTime = Process.getElapsedCpuTime();
            writer.write("\nCPU time = " + (lastCpuTime - lastCpu));
        } finally {
            writer.close();
        }
    }

    /**
     * Runs in one transaction. A new event is inserted with all columns and keeps the returned
     * rowid, while an event saved before gets only its end columns updated. E.g. an event that
     * starts and ends between two saves is in the set once and is inserted already ended; one that
     * spans a save is first inserted with ends of 0 and later updated.
     */
    private void saveToDatabase(Collection<PendingEvent> events) {
        final SQLiteDatabase db = dbHelper.getWritableDatabase();

        db.beginTransaction();
        for (PendingEvent event : events) {
            final ContentValues values = new ContentValues();
            if (-1L == event.databaseId) {
                values.put("type", event.type);
                values.put("component", event.component);
                values.put("tag", event.tag);
                values.put("utc_at_start", event.utcAtStart);
                values.put("elapsed_mills_at_start", event.elapsedAtStart);
                values.put("elapsed_mills_at_end", event.elapsedAtEnd);
                values.put("up_mills_at_start", event.upAtStart);
                values.put("up_mills_at_end", event.upAtEnd);

                event.databaseId = db.insert("tbl_events", null, values);
            } else {
                values.put("elapsed_mills_at_end", event.elapsedAtEnd);
                values.put("up_mills_at_end", event.upAtEnd);

                db.update("tbl_events", values, "rowid = ?", new String[]{String.valueOf(event.databaseId)});
            }
        }
        db.setTransactionSuccessful();
        db.endTransaction();

        // The helper is closed after every save, so each save and dump reopens the database.
        dbHelper.close();
    }

    /**
     * With allEvents the whole table is written and deleted; otherwise only ended rows, so open
     * events keep their row for a later update.
     */
    private void dumpFromDatabase(boolean allEvents) {
        // Step 1, read the events from database
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        final Cursor cursor = db.rawQuery(
                allEvents ?
                        "SELECT * FROM tbl_events ORDER BY elapsed_mills_at_start;" :
                        "SELECT * FROM tbl_events WHERE elapsed_mills_at_end <> 0 ORDER BY elapsed_mills_at_start;",
                null);

        // An empty result skips the file, because dumpToFile needs a current row; the purge that
        // follows runs whether or not the file was written.
        if (cursor.moveToFirst()) {
            try {
                dumpToFile(cursor);
            } catch (Exception ex) {
                Tracer.warn("EventRepository", "dumpFromDatabase()", ex);
            }
        }
        cursor.close();

        // Step 2, purge the events from the database
        db.execSQL(allEvents ? "DELETE FROM tbl_events;" : "DELETE FROM tbl_events WHERE elapsed_mills_at_end <> 0;");

        dbHelper.close();
    }

    EventRepository(Context context) {
        dbHelper = new EventDatabaseHelper(context);

        // From API 19 the app-specific external files directory is used, otherwise a folder named
        // after the package in the external storage root.
        if (Build.VERSION.SDK_INT >= 19)
            logDir = context.getExternalFilesDir("log");
        else
            logDir = new File(Environment.getExternalStorageDirectory(), context.getPackageName());

        readyEvents = new HashSet<PendingEvent>();
        // Both periods start now, so the first save comes no sooner than two minutes and the first
        // daily dump 24 hours after construction.
        lastDumpElapsed = lastFlushElapsed = SystemClock.elapsedRealtime();
        lastCpuTime = Process.getElapsedCpuTime();

        // As a daemon thread the worker does not keep the process alive; it runs one step below
        // normal priority.
        Thread thread = new Thread(this, "EventRepository");
        thread.setDaemon(true);
        thread.setPriority(Thread.NORM_PRIORITY - 1);
        thread.start();
    }

    /**
     * Called with the monitor held; waits until notified or until the next daily dump is due. E.g.
     * a last dump at elapsed 1,000,000 ms and now 1,060,000 gives 86,340,000 ms. A negative
     * timeout makes wait throw IllegalArgumentException, which the catch absorbs so the loop goes
     * on at once.
     */
    private void waitForFlush() {
        if (!closed) {
            try {
                wait(lastDumpElapsed + 24 * 60 * 60 * 1000L - SystemClock.elapsedRealtime());
            } catch (Exception ex) { }
        }
    }

    /**
     * Wakes the worker only once two minutes have passed since the last save; events recorded
     * sooner stay buffered until a later wake.
     */
    private void notifyIfReady() {
        if (isFlushDue()) {
            notifyAll();
        }
    }

    /**
     * The woken worker then finds the dump due, saves the buffered events, dumps the ended rows
     * and starts a new 24-hour period.
     */
    private void forceFlush() {
        // makes the daily dump due right away
        lastDumpElapsed = SystemClock.elapsedRealtime() - 24 * 60 * 60 * 1000L;
        notifyAll();
    }

    private boolean isFlushDue() {
        return SystemClock.elapsedRealtime() >= lastFlushElapsed + 2 * 60 * 1000L;
    }

    private boolean isDumpDue() {
        return SystemClock.elapsedRealtime() >= lastDumpElapsed + 24 * 60 * 60 * 1000L;
    }

    void flush() {
        synchronized(this) {
            if (!closed) {
                forceFlush();
            }
        }
    }

    /**
     * Reusing an id that is still open replaces the map entry. The earlier event then never gets
     * an end, so only a full dump writes it out.
     */
    void startEvent(EventTracker.TrackedEvent event, long ct, long et, long pt) {
        PendingEvent pevent = new PendingEvent(event, ct, et, pt);

        synchronized (this) {
            if (!closed) {
                readyEvents.add(pevent);
                openEvents.put(event.getId(), pevent);

                notifyIfReady();
            }
        }
    }

    /**
     * An unknown or already ended id is ignored. If the event has not been saved since it started,
     * adding it again still leaves one entry in the set.
     */
    void endEvent(String id, long et, long pt) {
        synchronized (this) {
            if (!closed) {
                PendingEvent pevent = openEvents.remove(id);

                if (pevent != null) {
                    pevent.elapsedAtEnd = et;
                    pevent.upAtEnd = pt;

                    readyEvents.add(pevent);

                    notifyIfReady();
                }
            }
        }
    }

    /**
     * Only sets the flag and wakes the worker; the final save and dump happen on that thread after
     * this returns.
     */
    @Override
    public void close() {
        synchronized (this) {
            closed = true;
            notifyAll();
        }
    }

    @Override
    public void run() {
        // Rows left by an earlier process, ended or not, are dumped and deleted before the loop
        // starts.
        dumpFromDatabase(true);

        HashSet<PendingEvent> oldEvents;

        for ( ; ; ) {
            oldEvents = null;

            boolean dumpDue;

            synchronized (this) {
                waitForFlush();
                if (closed) {
                    break;
                }

                dumpDue = isDumpDue();
                if (dumpDue) {
                    lastDumpElapsed = SystemClock.elapsedRealtime();
                }

                // The set is swapped under the lock and saved outside it, so recording is not held
                // up by database writes.
                if ((dumpDue || isFlushDue()) && !readyEvents.isEmpty()) {
                    oldEvents = readyEvents;
                    readyEvents = new HashSet<PendingEvent>();
                    lastFlushElapsed = SystemClock.elapsedRealtime();
                }
            }

            if (null != oldEvents) {
                saveToDatabase(oldEvents);
            }

            // The dump follows the save so that events which just ended are included.
            if (dumpDue) {
                dumpFromDatabase(false);
            }
        }

        // closed is already set, so startEvent and endEvent no longer change these collections;
        // open events are saved with ends of 0 and then written out by the full dump.
        readyEvents.addAll(openEvents.values());

        saveToDatabase(readyEvents);

        dumpFromDatabase(true);
    }
}
