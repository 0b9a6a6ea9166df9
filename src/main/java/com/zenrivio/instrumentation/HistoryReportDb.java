/*
 * Stores InstrumentationInfo records as serialized blobs in a one-column SQLite table and uses
 * SQLite's implicit rowid as each record's id. save serializes a record with toBytes, inserts it
 * and writes the new rowid back onto the object. loadAll reads every row, rebuilds each record
 * with loadFromBytes and sets its id from the rowid. delete removes a row by that id. Each
 * operation locks the shared helper, opens the database and closes the helper in a finally block,
 * so no connection stays open between calls.
 */
package com.zenrivio.instrumentation;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.zenrivio.android.diagnostics.Log2;

import java.util.LinkedList;
import java.util.List;

public final class HistoryReportDb {

    private final static String DB_NAME = "instrumenthistory";
    private final static String TABLE_NAME = "HistoryCDW";
    private final static String DATA = "data";
    protected static final Byte PADDING_BYTE = (byte) ' ';
    protected int lastRowId = -1;
    protected final SQLiteOpenHelper dbHelper;
    /**
     * Database helper class to create and upgrade database
     * files.
     */
    protected static class HistoryDbHelper extends SQLiteOpenHelper {

        public HistoryDbHelper(Context context, String fileName) {
            // A null cursor factory means the default cursors are used.
            super(context.getApplicationContext(), fileName, null, 3);
        }

        protected void createTables(SQLiteDatabase db) {
            // The table declares only the blob column, so rows are addressed by SQLite's implicit
            // rowid. IF NOT EXISTS makes this a no-op when the table already exists.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" + DATA + " BLOB);");
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
           createTables(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion,
                int newVersion) {
        }
    }


    public HistoryReportDb(Context context) {
        dbHelper = new HistoryDbHelper(context, DB_NAME);
    }

    /**
     * load all historyReports from db
     * @return list of Stored InstrumentationInfo
     */
    public List<InstrumentationInfo> loadAll(){
        List<InstrumentationInfo> instrList = new LinkedList<InstrumentationInfo>();
        SQLiteDatabase db;
        // Locking on the helper means open, query and close from different threads sharing this
        // instance cannot interleave, so one thread cannot close the database while another is
        // using it.
        synchronized (dbHelper) {
            db = dbHelper.getReadableDatabase();

            Cursor cursor = null;

            try {
                // rowid is not a declared column, so it has to be named in the select list to be
                // read back as the record id.
                cursor = db.rawQuery("SELECT " + "rowid" + ", " + DATA + " FROM " + TABLE_NAME,
                        null);

                int rowIdIndex = cursor.getColumnIndex("rowid");
                int dataIndex = cursor.getColumnIndex(DATA);
                while (cursor.moveToNext()) {
                    // The per-row try means a row that throws is logged and skipped, and the
                    // remaining rows still load.
                    try {
                        byte[] dataBytes = cursor.getBlob(dataIndex);
                        long rowId = cursor.getLong(rowIdIndex);
                        InstrumentationInfo instr = new InstrumentationInfo();
                        instr.loadFromBytes(dataBytes);
                        instr.setId(rowId);
                        instrList.add(instr);
                    } catch (Exception e) {
                        Log2.debug("HistoryReportDB", "getHistroyReports error", e);
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                // The helper is closed after every call, so each operation pays the cost of
                // reopening the file.
                dbHelper.close();
            }
        }
        return instrList;
    }
    /**
     * save data to db
     */
    public void save(InstrumentationInfo instr) {
        byte[] data = instr.toBytes();
        if (Log2.isLoggable("HistoryReportDB", Log.DEBUG)) {
            Log2.debug("HistoryReportDB", "The data size is: " + data.length);
        }
        // If serialization failed there is nothing to store, and the record's id is left as it
        // was.
        if(data == null)
            return;

        ContentValues values = new ContentValues();
        values.put(DATA, data);
        SQLiteDatabase db;
        synchronized (dbHelper) {
            db = dbHelper.getWritableDatabase();
            try {
                // insert returns the new rowid, or -1 when the insert fails, and that value
                // becomes the record's id.
                instr.setId(db.insert(TABLE_NAME, null, values));
            } finally {
                dbHelper.close();
            }
        }
    }
    /**
     * delete data from db by  rowId
     */
    public void delete(InstrumentationInfo instr){
        SQLiteDatabase db;
        synchronized (dbHelper) {
            db = dbHelper.getWritableDatabase();
            try {
                // The match uses the id set by save or loadAll, passed as a bound argument and not
                // spliced into the SQL.
                db.delete(TABLE_NAME, "rowid = ?", new String[] { String.valueOf(instr.getId()) });
            } finally {
                dbHelper.close();
            }
        }
    }
}
