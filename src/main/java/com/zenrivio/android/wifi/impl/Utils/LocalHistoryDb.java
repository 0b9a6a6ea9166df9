/*
 * Keeps a small SQLite history of Wi-Fi detection results, with one row per BSSID holding its
 * SSID, a detection type, a detection time and a time-to-live. All access goes through one
 * process-wide instance from getInstance, which opens a writable database once and shares it
 * across calls. saveRecord prunes expired and future-dated rows and any older row for the same
 * BSSID before inserting, all in one transaction. findRecord reads back a row whose time falls
 * inside a caller-supplied window ending now, returning null instead of throwing.
 */
package com.zenrivio.android.wifi.impl.Utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.zenrivio.android.diagnostics.Log2;

public class LocalHistoryDb {
    private static final String NAME_TABLE = "_wifi_ssl_history";

    private static final String BSSID = "_bssid";
    private static final String SSID = "_ssid";
    private static final String TYPE = "_type";
    private static final String TIME = "_time";
    private static final String TTL = "_ttl";
    /**
     * Projection for queries; values are read back by column name, so this order need not match
     * the table's.
     */
    private static final String[] columns = {SSID,BSSID,TYPE,TIME,TTL};
    private static final String WIFI_LOCAL_SCORE_DB = "wifi_local_score.db";

    /**
     * Stays null if opening failed in the constructor; later calls then throw inside findRecord
     * and saveRecord, and those exceptions are caught and logged there.
     */
    private SQLiteDatabase database = null ;
    private Context context;
    private static LocalHistoryDb instance;
    private LocalHistoryDb(Context context){
        // Holds the application context, so the process-wide instance does not keep the caller's
        // shorter-lived context alive.
        this.context = context.getApplicationContext();
        DatabaseHelper helper = new DatabaseHelper(this.context);
        // Get the writable version of database
        try {
            // Creates the table or runs the upgrade through DatabaseHelper when needed; any
            // failure is only logged.
            database = helper.getWritableDatabase();
        } catch (Exception e) {
            Log2.debug("LocalHistoryDB", "", e);
        }

    }

    /**
     * Gets singleton instance
     */
    public static synchronized LocalHistoryDb getInstance(Context context) {
        // Only the first caller's context is used; later contexts are ignored once the instance
        // exists.
        if(instance == null){
            instance =  new LocalHistoryDb(context);
        }

        return instance;
    }

    /**
     * Matches rows for the BSSID whose time lies strictly between now minus ttl and now, e.g. ttl
     * 60000 at now 1000000 accepts times 940001 to 999999.
     */
    private HistoryRecord queryRecord(String bssid, long ttl) {
        StringBuilder builder = null;
        Cursor cursor = null;
        long currentTime = System.currentTimeMillis();
        try {
            builder = new StringBuilder();
            if(TextUtils.isEmpty(bssid)){
                return null;
            }

            builder.append(BSSID + "=?");
            String[] args = new String[] {String.valueOf(bssid)};
            // The BSSID is bound as an argument, while the two numeric bounds are written into the
            // SQL text.
            builder.append(" and " + TIME + ">" + (currentTime - ttl)).append(" and " + TIME + "<" + currentTime);

            cursor = database.query(NAME_TABLE, columns, builder.toString(), args, null, null, null, null);
            HistoryRecord record = null;
            // Reads only the first row, and no ordering is requested; saveRecord normally leaves a
            // single row per BSSID.
            if(cursor.moveToFirst()) {
                record = new HistoryRecord();
                record.bssid = cursor.getString(cursor.getColumnIndex(BSSID));
                record.ssid = cursor.getString(cursor.getColumnIndex(SSID));
                record.detectionType = cursor.getInt(cursor.getColumnIndex(TYPE));
                record.detectionTime = cursor.getLong(cursor.getColumnIndex(TIME));
                record.ttl = cursor.getLong(cursor.getColumnIndex(TTL));
                Log2.debug("LocalHistoryDB", record.toString());
            }

            return  record;
        }finally {
            // Closes the cursor on every exit path, including the early return for an empty BSSID
            // and thrown exceptions.
            if(cursor != null)
                cursor.close();
        }
    }

    /**
     * Returns null for an empty BSSID, no matching row, or any exception from the query, which is
     * logged.
     */
    public HistoryRecord findRecord(String bssid,long ttl) {
        HistoryRecord record = null;
        try {
            record = queryRecord(bssid, ttl);
        } catch (Exception e) {
            Log2.debug("LocalHistoryDB", "", e);
        }

        return record;
    }

    /**
     * Ignores a null record or one with an empty BSSID; otherwise the delete and insert below
     * commit together or not at all.
     */
    public void saveRecord(HistoryRecord record) {
        if (record == null || TextUtils.isEmpty(record.bssid)) {
            return;
        }
        long currentTime;
        try {
            database.beginTransaction();

            currentTime = System.currentTimeMillis();
            StringBuilder builder = new StringBuilder();
            // Deletes expired rows (time plus ttl before now, e.g. 1000 + 500 < 2000), rows dated
            // in the future, and every row with this BSSID.
            builder.append(TIME + "+" + TTL + "<" + currentTime+ " or " + TIME + ">" + currentTime+ " or " + BSSID + "=? ");
            String[] arg = new String[]{String.valueOf(record.bssid)};

            database.delete(NAME_TABLE, builder.toString(), arg);
            ContentValues contentValues = new ContentValues();
            contentValues.put(SSID, record.ssid);
            contentValues.put(BSSID, record.bssid);
            contentValues.put(TYPE, record.detectionType);
            contentValues.put(TIME, record.detectionTime);
            contentValues.put(TTL, record.ttl);
            // Only a non-negative row id marks the transaction successful; otherwise
            // endTransaction rolls back the delete as well.
            if (database.insertWithOnConflict(NAME_TABLE, null, contentValues, SQLiteDatabase.CONFLICT_REPLACE) >= 0) {
                database.setTransactionSuccessful();
            }

        } catch (Exception e) {
            Log2.debug("LocalHistoryDB", "", e);
        }finally {
            // Commits if setTransactionSuccessful ran, otherwise rolls back; skipped when the
            // database never opened.
            if(database!=null)
                database.endTransaction();
        }

    }
    private static class DatabaseHelper extends SQLiteOpenHelper {
        public DatabaseHelper(Context context) {
            super(context, WIFI_LOCAL_SCORE_DB, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            String sess = "CREATE TABLE "+NAME_TABLE+" ("+
                    SSID+" TEXT,"+
                    BSSID+" TEXT,"+
                    TYPE+" INTEGER,"+
                    TIME+" INTEGER,"+
                    TTL+" INTEGER)";
            db.execSQL(sess);
        }

        /**
         * Any version change drops the table and every stored record, then recreates the same
         * schema.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            String sess = "DROP TABLE IF EXISTS " + NAME_TABLE;
            db.execSQL(sess);

            sess = "CREATE TABLE "+NAME_TABLE+" ("+
                    SSID+" TEXT,"+
                    BSSID+" TEXT,"+
                    TYPE+" INTEGER,"+
                    TIME+" INTEGER,"+
                    TTL+" INTEGER)";
            db.execSQL(sess);
        }
    }
    /**
     * detectionTime is compared against System.currentTimeMillis in both queries, so it must be
     * epoch milliseconds; ttl uses the same unit.
     */
    public static class HistoryRecord {
        public String ssid;
        public String bssid;
        public int detectionType;
        public long detectionTime;
        public long ttl;

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("{");
            builder.append("SSID:" + this.ssid);
            builder.append(", bssid:" + this.bssid);
            builder.append(", detectionType:" + this.detectionType);
            builder.append(", detectionTime:" + this.detectionTime);
            builder.append(", ttl:" + this.ttl);
            builder.append("}");
            return  builder.toString();
        }
    }

}
