package com.zenrivio.wsstorage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * What the server holds of each backed-up record, by record id and data type: the record as it was
 * sent, so that a backup sends only the records that are new or changed.
 */
public class BackupHashStore extends SQLiteOpenHelper {
    private static final String TABLE = "backed_up";
    private static BackupHashStore instance;

    private BackupHashStore(Context context) {
        super(context, "backup_hash.db", null, 1);
    }

    public static synchronized BackupHashStore getInstance(Context context) {
        if (instance == null) {
            instance = new BackupHashStore(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER, type INTEGER, data TEXT, PRIMARY KEY (id, type))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public synchronized void put(int id, int type, String data) {
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("type", type);
        values.put("data", data);
        getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public synchronized boolean contains(int id, int type, String data) {
        Cursor cursor = getReadableDatabase().query(TABLE, null, "id = ? AND type = ? AND data = ?",
                new String[] { Integer.toString(id), Integer.toString(type), data }, null, null, null);
        try {
            return cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }

    public synchronized void clear(int type) {
        getWritableDatabase().delete(TABLE, "type = ?", new String[] { Integer.toString(type) });
    }
}
