package com.zenrivio.wsstorage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The list of contact entries (buddies and block list): name, description and an enabled flag.
 * Callers hold {@link #LOCK} around open, the work and close.
 */
public class StorageDatabase extends SQLiteOpenHelper {
    public static final Object LOCK = new Object();
    public static final String COL_ID = "_id";
    public static final String COL_NAME = "name";
    public static final String COL_DESC = "desc";
    public static final String COL_ENABLED = "enabled";
    private static final String TABLE = "entries";

    private SQLiteDatabase db;

    public StorageDatabase(Context context) {
        super(context.getApplicationContext(), "wsstorage.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (" + COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + COL_NAME + " TEXT, " + COL_DESC + " TEXT, " + COL_ENABLED + " INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void open() {
        db = getWritableDatabase();
    }

    @Override
    public void close() {
        db = null;
        super.close();
    }

    public long addEntry(String desc, String name, boolean enabled) {
        ContentValues values = new ContentValues();
        values.put(COL_NAME, name);
        values.put(COL_DESC, desc);
        values.put(COL_ENABLED, enabled ? 1 : 0);
        return db.insert(TABLE, null, values);
    }

    public Cursor queryEntries() {
        return db.query(TABLE, null, null, null, null, null, COL_ID);
    }

    public void clearEntries() {
        db.delete(TABLE, null, null);
    }

    public void setEntryFlag(long id, boolean enabled) {
        ContentValues values = new ContentValues();
        values.put(COL_ENABLED, enabled ? 1 : 0);
        db.update(TABLE, values, COL_ID + " = ?", new String[] {Long.toString(id)});
    }

    /** Enables the entry with the given id and disables the others. */
    public void updateEntry(long id) {
        ContentValues values = new ContentValues();
        values.put(COL_ENABLED, 0);
        db.update(TABLE, values, null, null);
        setEntryFlag(id, true);
    }
}
