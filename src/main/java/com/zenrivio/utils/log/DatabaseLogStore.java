package com.zenrivio.utils.log;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/** A {@link LogStore} in its own SQLite database named after the log; newest records first. */
public class DatabaseLogStore extends SQLiteOpenHelper implements LogStore {
    private static final String TABLE = "logs";
    private static final String SEPARATOR = "\u001f";
    private int maxCount = 100;

    public DatabaseLogStore(Context context, String name) {
        super(context, name + ".db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, time INTEGER,"
                + " type INTEGER, arg1 INTEGER, arg2 INTEGER, args TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    @Override
    public synchronized LogRecord add(long timestamp, int type, int arg1, int arg2, Object... args) {
        LogRecord record = new LogRecord();
        record.timestamp = timestamp;
        record.type = type;
        record.arg1 = arg1;
        record.arg2 = arg2;
        record.args = new String[args == null ? 0 : args.length];
        for (int i = 0; i < record.args.length; i++) {
            record.args[i] = String.valueOf(args[i]);
        }
        ContentValues values = new ContentValues();
        values.put("time", timestamp);
        values.put("type", type);
        values.put("arg1", arg1);
        values.put("arg2", arg2);
        values.put("args", TextUtils.join(SEPARATOR, record.args));
        record.id = getWritableDatabase().insert(TABLE, null, values);
        if (record.id < 0) {
            return null;
        }
        trim();
        return record;
    }

    private void trim() {
        getWritableDatabase().execSQL("DELETE FROM " + TABLE + " WHERE _id NOT IN (SELECT _id FROM " + TABLE
                + " ORDER BY _id DESC LIMIT ?)", new Object[]{maxCount});
    }

    @Override
    public synchronized void delete(long id) {
        getWritableDatabase().delete(TABLE, "_id = ?", new String[]{String.valueOf(id)});
    }

    @Override
    public synchronized List<LogRecord> getAll() {
        List<LogRecord> out = new ArrayList<LogRecord>();
        Cursor c = getReadableDatabase().query(TABLE, null, null, null, null, null, "_id DESC");
        try {
            while (c.moveToNext()) {
                LogRecord record = new LogRecord();
                record.id = c.getLong(0);
                record.timestamp = c.getLong(1);
                record.type = c.getInt(2);
                record.arg1 = c.getInt(3);
                record.arg2 = c.getInt(4);
                String args = c.getString(5);
                record.args = TextUtils.isEmpty(args) ? new String[0] : args.split(SEPARATOR, -1);
                out.add(record);
            }
        } finally {
            c.close();
        }
        return out;
    }

    @Override
    public synchronized void clear() {
        getWritableDatabase().delete(TABLE, null, null);
    }

    @Override
    public synchronized int getCount() {
        return (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), TABLE);
    }

    @Override
    public synchronized void setMaxCount(int count) {
        maxCount = count;
        trim();
    }
}
