package com.zenrivio.csf.frame;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/** Keywords in an SQLite database named after the list, one row per keyword. */
class KeywordDatabase extends SQLiteOpenHelper implements ItemStore<KeywordItem> {
    private static final String TABLE = "keywords";

    KeywordDatabase(Context context, String listName) {
        super(context, "csf_" + listName + ".db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, keyword TEXT UNIQUE)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    @Override
    public synchronized boolean add(KeywordItem item) {
        ContentValues values = new ContentValues();
        values.put("keyword", item.mKeyword);
        item.id = getWritableDatabase().insert(TABLE, null, values);
        return item.id >= 0;
    }

    @Override
    public synchronized boolean update(KeywordItem item) {
        ContentValues values = new ContentValues();
        values.put("keyword", item.mKeyword);
        return getWritableDatabase().update(TABLE, values, "_id = ?", new String[]{String.valueOf(item.id)}) > 0;
    }

    @Override
    public synchronized void remove(KeywordItem item) {
        getWritableDatabase().delete(TABLE, "_id = ?", new String[]{String.valueOf(item.id)});
    }

    @Override
    public synchronized void clear() {
        getWritableDatabase().delete(TABLE, null, null);
    }

    @Override
    public synchronized List<KeywordItem> getAll() {
        List<KeywordItem> out = new ArrayList<KeywordItem>();
        Cursor c = getReadableDatabase().query(TABLE, new String[]{"_id", "keyword"}, null, null, null, null, "_id");
        try {
            while (c.moveToNext()) {
                KeywordItem item = new KeywordItem(c.getString(1));
                item.id = c.getLong(0);
                out.add(item);
            }
        } finally {
            c.close();
        }
        return out;
    }
}
