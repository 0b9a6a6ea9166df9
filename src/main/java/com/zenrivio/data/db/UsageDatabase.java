package com.zenrivio.data.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Mobile data used per app and per day ("Total" holds the whole device).
 */
public class UsageDatabase extends SQLiteOpenHelper {
    private static final String TABLE = "usage";

    public UsageDatabase(Context context) {
        super(context.getApplicationContext(), "data_usage.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE usage (date TEXT NOT NULL, package TEXT NOT NULL, tx INTEGER NOT NULL,"
                + " rx INTEGER NOT NULL, fg INTEGER NOT NULL, bg INTEGER NOT NULL, PRIMARY KEY (date, package))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public SQLiteDatabase open() {
        return getWritableDatabase();
    }

    /** Adds the bytes to the package's row of that date. */
    public boolean writeEntry(SQLiteDatabase db, String date, String pkg, long tx, long rx, long fg, long bg) {
        try {
            db.execSQL("INSERT OR IGNORE INTO usage VALUES (?, ?, 0, 0, 0, 0)", new Object[] {date, pkg});
            db.execSQL("UPDATE usage SET tx = tx + ?, rx = rx + ?, fg = fg + ?, bg = bg + ? WHERE date = ? AND package = ?",
                    new Object[] {tx, rx, fg, bg, date, pkg});
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** The bytes the package sent and received from start (inclusive) to end (exclusive). */
    public long readUsage(String pkg, String start, String end) {
        Cursor c = getReadableDatabase().rawQuery("SELECT SUM(tx + rx) FROM usage"
                + " WHERE package = ? AND date >= ? AND date < ?", new String[] {pkg, start, end});
        try {
            return c.moveToFirst() ? c.getLong(0) : 0L;
        } finally {
            c.close();
        }
    }

    public void clear() {
        getWritableDatabase().delete(TABLE, null, null);
    }
}
