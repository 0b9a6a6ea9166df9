package com.zenrivio.batteryadvisor.clouddata;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The database of the app ratings from the cloud look-up.
 */
public class CloudDbHelper extends SQLiteOpenHelper {
    private static CloudDbHelper instance;

    private CloudDbHelper(Context context) {
        super(context.getApplicationContext(), "ba_cloud.db", null, 1);
    }

    public static synchronized CloudDbHelper getInstance(Context context) {
        if (instance == null) {
            instance = new CloudDbHelper(context);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE DataFromCloudTable (time INTEGER, pack TEXT PRIMARY KEY, ver INTEGER,"
                + " mean_delta REAL, delta_std_dev REAL, rating REAL, ex_time REAL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
