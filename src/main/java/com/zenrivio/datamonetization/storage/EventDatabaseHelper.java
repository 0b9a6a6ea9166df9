/*
 * Opens the data.monetization database at version 1 and creates its single data_monetization
 * table, with an autoincrement id, a timestamp and an event BLOB.
 */
package com.zenrivio.datamonetization.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class EventDatabaseHelper extends SQLiteOpenHelper {

    // The passed name, factory and version are ignored; the database is fixed.
    public EventDatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, "data.monetization", null, 1);
    }

    /**
     * Must match the table created in onCreate, because EventDatabase builds every query from this
     * name.
     */
    public String getTableName() {
        return "data_monetization";
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String createTableQuery = "create table if not exists data_monetization (_id INTEGER primary key autoincrement, timestamp long, events BLOB);";
        db.execSQL(createTableQuery);
    }

    /**
     * The version is fixed at 1, so no upgrade path is ever triggered.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

}
