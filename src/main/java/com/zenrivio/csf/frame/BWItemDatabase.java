package com.zenrivio.csf.frame;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A {@link BWItemStore} in an SQLite database named after the list. */
class BWItemDatabase extends SQLiteOpenHelper implements BWItemStore {
    private static final String TABLE = "items";

    BWItemDatabase(Context context, String listName) {
        super(context, "csf_" + listName + ".db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT UNIQUE,"
                + " name TEXT, mask INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    private static ContentValues values(BWItem item) {
        ContentValues values = new ContentValues();
        values.put("number", item.mNumber);
        values.put("name", item.mName);
        values.put("mask", item.mMask);
        return values;
    }

    @Override
    public synchronized String lookup(String number) {
        BWItem item = get(number);
        return item == null ? null : (item.mName == null ? "" : item.mName);
    }

    @Override
    public synchronized List<BWItem> check(List<BWItem> items) {
        List<BWItem> out = new ArrayList<BWItem>();
        for (BWItem item : items) {
            if (get(item.mNumber) != null) {
                out.add(item);
            }
        }
        return out;
    }

    @Override
    public synchronized boolean add(BWItem item) {
        item.id = getWritableDatabase().insert(TABLE, null, values(item));
        return item.id >= 0;
    }

    @Override
    public synchronized Map<String, Boolean> addAll(Map<String, BWItem> items) {
        Map<String, Boolean> added = new HashMap<String, Boolean>();
        for (Map.Entry<String, BWItem> entry : items.entrySet()) {
            added.put(entry.getKey(), add(entry.getValue()));
        }
        return added;
    }

    @Override
    public synchronized boolean update(BWItem oldItem, BWItem newItem) {
        return getWritableDatabase().update(TABLE, values(newItem), "number = ?", new String[]{oldItem.mNumber}) > 0;
    }

    @Override
    public synchronized void remove(BWItem item) {
        getWritableDatabase().delete(TABLE, "number = ?", new String[]{item.mNumber});
    }

    @Override
    public synchronized void removeAll(BWItem[] items) {
        for (BWItem item : items) {
            remove(item);
        }
    }

    @Override
    public synchronized void clear() {
        getWritableDatabase().delete(TABLE, null, null);
    }

    @Override
    public synchronized BWItem get(String number) {
        List<BWItem> items = query("number = ?", new String[]{number});
        return items.isEmpty() ? null : items.get(0);
    }

    @Override
    public synchronized List<BWItem> getAll() {
        return query(null, null);
    }

    private List<BWItem> query(String selection, String[] args) {
        List<BWItem> out = new ArrayList<BWItem>();
        Cursor c = getReadableDatabase().query(TABLE, new String[]{"_id", "number", "name", "mask"},
                selection, args, null, null, "_id");
        try {
            while (c.moveToNext()) {
                BWItem item = new BWItem(c.getString(1), c.getString(2), c.getInt(3));
                item.id = c.getLong(0);
                out.add(item);
            }
        } finally {
            c.close();
        }
        return out;
    }
}
