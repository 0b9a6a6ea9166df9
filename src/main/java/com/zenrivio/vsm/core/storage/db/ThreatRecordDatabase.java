package com.zenrivio.vsm.core.storage.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zenrivio.vsm.sdk.ThreatStore.ThreatRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * The threat records the user chose to keep (ignored files), one row per id.
 */
public class ThreatRecordDatabase extends SQLiteOpenHelper {
    private static ThreatRecordDatabase instance = null;

    private ThreatRecordDatabase(Context context) {
        super(context, "vsm_threat_records.db", null, 1);
    }

    public static synchronized ThreatRecordDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new ThreatRecordDatabase(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE record (id TEXT PRIMARY KEY, label TEXT, description TEXT, "
                + "type TEXT, hash TEXT, extra TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public synchronized List<ThreatRecord> getAll() {
        List<ThreatRecord> list = new ArrayList<ThreatRecord>();
        Cursor c = getReadableDatabase().query("record", null, null, null, null, null, null);
        try {
            while (c.moveToNext()) {
                ThreatRecord r = new ThreatRecord();
                r.id = c.getString(c.getColumnIndexOrThrow("id"));
                r.label = c.getString(c.getColumnIndexOrThrow("label"));
                r.description = c.getString(c.getColumnIndexOrThrow("description"));
                r.type = c.getString(c.getColumnIndexOrThrow("type"));
                r.hash = c.getString(c.getColumnIndexOrThrow("hash"));
                r.extra = c.getString(c.getColumnIndexOrThrow("extra"));
                list.add(r);
            }
        } finally {
            c.close();
        }
        return list;
    }

    /**
     * Adds or replaces the record; returns its row id, or -1.
     */
    public synchronized long insert(ThreatRecord record) {
        ContentValues v = new ContentValues();
        v.put("id", record.id);
        v.put("label", record.label);
        v.put("description", record.description);
        v.put("type", record.type);
        v.put("hash", record.hash);
        v.put("extra", record.extra);
        return getWritableDatabase().insertWithOnConflict("record", null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * @return the number of rows deleted.
     */
    public synchronized int delete(String id) {
        return getWritableDatabase().delete("record", "id = ?", new String[] {id});
    }

    /**
     * Deletes the file's record.
     */
    public boolean deleteFile(String path) {
        return delete(path) > 0;
    }
}
