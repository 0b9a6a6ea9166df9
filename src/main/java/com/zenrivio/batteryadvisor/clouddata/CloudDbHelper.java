package com.zenrivio.batteryadvisor.clouddata;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The database of the app ratings from the cloud look-up.
 */
public class CloudDbHelper extends SQLiteOpenHelper {
    private static CloudDbHelper instance;
    private final Context context;

    private CloudDbHelper(Context context) {
        super(context.getApplicationContext(), "ba_cloud.db", null, 1);
        this.context = context.getApplicationContext();
    }

    public static synchronized CloudDbHelper getInstance(Context context) {
        // One instance per application: a new application (a new test) gets its own.
        if (instance == null || instance.context != context.getApplicationContext()) {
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
