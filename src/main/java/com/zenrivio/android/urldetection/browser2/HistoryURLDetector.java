package com.zenrivio.android.urldetection.browser2;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.zenrivio.android.collect.TaskExecutor;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.android.urldetection.browser.BaseBrowser;
import com.zenrivio.android.urldetection.detector.DetectorObserver;
import com.zenrivio.android.urldetection.detector.URLDetector;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Detects visits by watching a browser history content URI. It reports entries written after
 * lastCheckTime.
 */
public class HistoryURLDetector extends ContentObserver
    implements URLDetector{
    private static final String TAG = "HistoryURLDetector";
    protected Context context = null;
    protected BaseBrowser browser = null;
    protected ContentResolver contentResolver = null;
    protected Object lock = new Object();
    protected DetectorObserver observer = null;
    protected ContentObserver historyObserver = null;
    protected AtomicLong lastCheckTime = new AtomicLong(0);
    /**
     * Only rows dated within the last 10 s are queried.
     */
    protected final int windowMillis = 10000;
    protected BroadcastReceiver timeSetReceiver=null;

    private static String urlColumn = null;
    private static String dateColumn = null;
    private static String visitsColumn = null;
    private static final String [] projection;

    static {
        // The column names are read by reflection. If that fails they stay null, and the
        // projection holds nulls.
        try {
           final  Class<?> browserClz = Class.forName("android.provider.Browser$BookmarkColumns");
           urlColumn = (String)browserClz.getField("URL").get(null);
           dateColumn = (String)browserClz.getField("DATE").get(null);
           visitsColumn = (String)browserClz.getField("VISITS").get(null);

        } catch (Exception ex) {
        }

        projection = new String [] {
                urlColumn,
                dateColumn,
                visitsColumn
        };
    }

    static public class HistoryEntry {
        final String url;
        final long lastVisited;
        final int visitCount;

        public HistoryEntry(String url, long lastVisited, int visitCount){
            this.url = url;
            this.lastVisited = lastVisited;
            this.visitCount = visitCount;
        }

        /**
         * Orders entries by visit time. It returns -1 when the argument is newer than this entry.
         */
        public int compareByDate(HistoryEntry compareTo) {
            if(compareTo.lastVisited == lastVisited){
                return 0;
            }else if(compareTo.lastVisited > lastVisited){
                return -1;
            }else{
                return 1;
            }
        }
    }

    public HistoryURLDetector(Context context, BaseBrowser browser){
        // With no Handler, onChange is delivered on the notifying thread instead of being posted
        // to a looper.
        super(null);
        this.context = context;
        this.browser = browser;
        contentResolver = this.context.getContentResolver();
    }

    /**
     * Returns null for a null or empty cursor. Otherwise it returns the leading rows whose date
     * equals the first row's date, and stops at the first differing date. With rows dated 900,
     * 900, 850, only the two 900 rows come back. The cursor is closed even on failure when
     * closeCursor is set.
     */
    protected ArrayList<HistoryEntry> parseCursor(final Cursor cursor, boolean closeCursor) {
        ArrayList<HistoryEntry> result = null;
        try {
            if ((cursor != null) && (cursor.moveToFirst())) {
                final int urlColIdx = cursor.getColumnIndex(urlColumn);
                final int dateColIdx = cursor.getColumnIndex(dateColumn);
                final int visitsColIdx = cursor.getColumnIndex(visitsColumn);

                boolean collect = true;
                HistoryEntry entry = null;
                String url = null;
                long lastVisited = 0;
                int visitCount = 0;

                // Rewinds after the emptiness check so the loop's moveToNext starts at the first
                // row.
                cursor.moveToPosition(-1);
                result = new ArrayList<HistoryEntry>(4);
                while (cursor.moveToNext() && collect) {
                    url = cursor.getString(urlColIdx);
                    lastVisited = cursor.getLong(dateColIdx);
                    visitCount = cursor.getInt(visitsColIdx);

                    entry = new HistoryEntry(url, lastVisited, visitCount);

                    // The date of the first row collected is the reference for the rest.
                    if (result.isEmpty() || result.get(0).compareByDate(entry) == 0) {
                        result.add(entry);
                    } else {
                        collect = false;
                    }
                }
            }
        } finally {
            if (cursor != null && closeCursor) {
                cursor.close();
            }
        }

        return result;
    }

    @Override
    public synchronized void start() {
        Log2.debug(TAG, "start()");
        timeSetReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                HistoryURLDetector.this.onTimeSet();
            }
        };

        // A clock change resets lastCheckTime, so rows dated before the new time are not reported.
        context.registerReceiver(timeSetReceiver, new IntentFilter(Intent.ACTION_TIME_CHANGED));

        // Passing true for notifyForDescendants also reports changes under child URIs.
        contentResolver.registerContentObserver(Uri.parse((String)browser.getUri("sa.browser.content.registration.uri")), true, this);
    }

    @Override
    public synchronized void addObserver(DetectorObserver observer) {
        synchronized (lock) {
            this.observer = observer;
        }
    }

    @Override
    public synchronized void stop() {
        contentResolver.unregisterContentObserver(this);
        historyObserver = null;

        if (timeSetReceiver != null) {
            try {
                context.unregisterReceiver(timeSetReceiver);
            } catch (Exception ex) {
                Log2.debug(TAG, "Caught exception unregistering broadcast receiver.", ex);
            }
            timeSetReceiver = null;
        }
    }

    @Override
    public void reset() {
        synchronized (lock) {
            this.observer = null;
        }
    }

    public void notifyNewHistory() {
        TaskExecutor.getBackgroundExecutor().execute(new Runnable() {
            @Override
            public void run() {
                Cursor cursor = queryRecentHistory();
                if (cursor != null) {
                    ArrayList<HistoryEntry> entries = parseCursor(cursor, true);
                    if (entries != null) {
                        boolean posted = false;
                        HistoryEntry lastEntry = null;

                        final int size = entries.size();
                        for (int i=0; i<size; ++i) {
                            final HistoryEntry entry = entries.get(i);
                            lastEntry = entry;
                            // Unlike the Chrome variant, the visit count is not checked here.
                            if (!TextUtils.isEmpty(entry.url) &&  entry.lastVisited > lastCheckTime.get()) {
                                TaskExecutor.getBackgroundExecutor().execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            // Holding the lock keeps reset() from clearing the
                                            // observer during the call.
                                            synchronized (lock) {
                                                if (observer != null) {
                                                    observer.onUrlDetected(entry.url, browser, DetectorObserver.UserMode.Unknown);
                                                }
                                            }

                                            if (Log2.isLoggable(TAG, Log.DEBUG)) {
                                                Log2.debug(TAG, "History observer for: " + browser.getPackageName() +
                                                        " processing url: " + entry.url);
                                            }
                                        } catch (Exception ex) {
                                            Log2.debug(TAG, "History observer error in thread pool.", ex);
                                        }
                                    }
                                });
                                posted = true;
                            }
                        }

                        // The check time is updated only when something was posted, and it never
                        // moves past now.
                        if (posted && lastEntry != null) {
                            final long now = System.currentTimeMillis();
                            if (lastEntry.lastVisited <= now) {
                                lastCheckTime.set(lastEntry.lastVisited);
                            } else {
                                lastCheckTime.set(now);
                            }
                        }
                    }
                }
            }
        });
    }

    protected void resetLastCheckTime(){
        lastCheckTime.set(System.currentTimeMillis());
    }

    protected void onTimeSet() {
        resetLastCheckTime();
    }

    /**
     * Selects rows dated between now minus 10 s and now, newest first. With now at 100000, that
     * means dates 90000 through 100000. Returns null when there is no resolver.
     */
    protected Cursor queryRecentHistory() {
        Cursor cursor = null;
        if (contentResolver != null) {
            final long current = System.currentTimeMillis();
            cursor = contentResolver.query(Uri.parse((String)browser.getUri("sa.browser.content.query.uri")),
                    projection,
                    dateColumn + " <= ? and " + dateColumn + " >= ?",
                    new String[]{String.valueOf(current),
                            String.valueOf(current - windowMillis)},
                    dateColumn + " DESC ");
        }
        return cursor;
    }

    @Override
    public void onChange(boolean selfChange){
        Log2.debug(TAG, "onChange");
        notifyNewHistory();
    }
}
