/*
 * Wraps the SQLite table of stored event blobs, where each row holds a byte array and the
 * timestamp it was filed under. Every operation takes one shared lock, opens the writable
 * database, works inside a transaction, and closes the database in finally, so no connection
 * outlives a call. initHelper must run before any other method, because helper starts out null.
 */
package com.zenrivio.datamonetization.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.zenrivio.android.diagnostics.Log2;

import java.util.ArrayList;

public class EventDatabase {

    private final String logTag = EventDatabase.class.getSimpleName();
    private EventDatabaseHelper helper;
    private SQLiteDatabase database;
    private Context context;

    public EventDatabase(Context context) {
        this.context = context;
    }

    /**
     * Static, so all instances in the process take turns on the same database file rather than
     * locking per instance.
     */
    private static final Object lock = new Object();

    /**
     * Returns every blob whose timestamp exactly equals the argument, in row order. A timestamp
     * with no matching rows yields an empty list.
     */
    public ArrayList<byte[]> loadEvents(long timestamp) {

        ArrayList<byte[]> dataList = new ArrayList<>();

        synchronized (lock) {

            database = openWritableDatabase();
            database.beginTransaction();
            try {
                Cursor cursor = database.query(helper.getTableName(), new String[]{"events"}, "timestamp=?", new String[]{"" + timestamp}, null, null, null);

                while (cursor.moveToNext()) {
                    byte[] encryptedData = cursor.getBlob(cursor.getColumnIndexOrThrow("events"));
                    Log2.debug("DataMonetizationEventSender", " encryptedData : " + encryptedData + "  timestamp : ");
                    dataList.add(encryptedData);
                }
                database.setTransactionSuccessful();

                cursor.close();

            } finally {
                database.endTransaction();
                database.close();
            }

        }
        return dataList;
    }

    public void initHelper() {
        helper = createHelper();
    }

    public void insertEvent(byte[] encryptedEvent, long timestamp) {

        synchronized (lock) {
            database = openWritableDatabase();

            database.beginTransaction();

            try {
                ContentValues contentValues = new ContentValues();

                if (Log2.isLoggable(logTag, Log.DEBUG)) {
                    Log2.debug("DataMonetizationEventSender", " inserting " + encryptedEvent);
                    Log2.debug("DataMonetizationEventSender", " timestamp " + timestamp);
                }

                contentValues.put("events", encryptedEvent);
                contentValues.put("timestamp", timestamp);
                database.insert(helper.getTableName(), null, contentValues);


                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
                database.close();
            }
        }

    }

    public EventDatabaseHelper createHelper() {
        return new EventDatabaseHelper(context.getApplicationContext(), "", null, -1);
    }

    /**
     * Deletes rows with a timestamp at or before the argument, and returns true only if at least
     * one row was removed.
     */
    public boolean deleteBefore(long timestamp) {
        synchronized (lock) {
            int rowCount = 0;

            database = openWritableDatabase();

            database.beginTransaction();

            try {
                rowCount = database.delete(helper.getTableName(), "timestamp<=?", new String[]{"" + timestamp});
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
                database.close();
            }


            return rowCount > 0 ? true : false;
        }
    }

    public SQLiteDatabase openWritableDatabase() {
        return helper.getWritableDatabase();
    }

    /**
     * Takes the smallest timestamp by sorting ascending and reading the first row. An empty table
     * returns 0, which callers treat as no data. The finally block still ends the transaction and
     * closes the database on that early return.
     */
    public long getOldestTimestamp() {
        synchronized (lock) {
            long oldestTimestamp = 0;

            database = openWritableDatabase();

            database.beginTransaction();
            try {
                Cursor cursor = database.query(helper.getTableName(), new String[]{"timestamp"}, null, null, null, null, "timestamp ASC");

                if (!cursor.moveToFirst()) {
                    cursor.close();
                    return 0;
                }

                oldestTimestamp = cursor.getLong(cursor.getColumnIndexOrThrow("timestamp"));
                database.setTransactionSuccessful();
                cursor.close();
            } finally {
                database.endTransaction();
                database.close();
            }

            return oldestTimestamp;
        }
    }
}
