/*
 * Caches per-package data from the server in the SQLite table DataFromCloudTable. Both methods
 * synchronize on the helper, open a writable database if none is open, and close it again in their
 * finally block, so each call reopens the connection. replaceAll swaps the whole table contents in
 * one transaction, and queryByPackageName reads back the row for one package.
 */
package com.zenrivio.batteryadvisor.clouddata;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zenrivio.android.diagnostics.Log2;

import java.util.List;

/**
 * CloudDataStore handles the data from the server
 */
public class CloudDataStore {

    private SQLiteDatabase database;
    private CloudDbHelper helper;

    /**
     * @param context Context
     */
    public CloudDataStore(Context context) {
        this.helper = CloudDbHelper.getInstance(context);

        // A failure here is ignored and leaves database null; both methods reopen it lazily before
        // use.
        try {
            database = this.helper.getWritableDatabase();
        } catch (Exception e) {

        }
    }

    /**
     * Query application info by package name
     * 
     * @param pkg package name
     * @return application info
     */
    public CloudAppInfo queryByPackageName(String pkg) {
        // Locking the helper object serializes the open, use and close sequence for every caller
        // holding the same helper, not just this store.
        synchronized (helper) {
            CloudAppInfo app = null;
            Cursor curCheck = null;
            String querySql = "select * from DataFromCloudTable where pack = ?";
            try {
                if (database == null || !database.isOpen()) {
                    database = this.helper.getWritableDatabase();
                }

                curCheck = database.rawQuery(querySql, new String[]{pkg});
                // Each matching row overwrites app, so when one package has duplicate rows the
                // last row read is returned; with no match the result stays null.
                if (curCheck.moveToFirst()) {
                    do {
                        // new AppInfo, if the cursor move forward
                        app = new CloudAppInfo();

                        app.setTime(curCheck.getLong(curCheck.getColumnIndex("time")));
                        app.setPackageName(curCheck.getString(curCheck.getColumnIndex("pack")));
                        app.setVersion(curCheck.getInt(curCheck.getColumnIndex("ver")));
                        app.setMeanDelta(curCheck.getFloat(curCheck.getColumnIndex("mean_delta")));
                        app.setDeltaStdDev(curCheck.getFloat(curCheck.getColumnIndex("delta_std_dev")));
                        app.setRating(curCheck.getInt(curCheck.getColumnIndex("rating")));
                        app.setExTime(curCheck.getDouble(curCheck.getColumnIndex("ex_time")));

                    } while (curCheck.moveToNext());
                }
            } catch (Exception e) {
                Log2.debug("DataFromCloudTable", "queryByPackageName", e);
            } finally {
                if (null != curCheck) {
                    curCheck.close();
                }
                if (database != null) {
                    // Closing here is why the isOpen check above is needed on the next call.
                    database.close();
                }
            }

            return app;
        }
    }

    /**
     * Update database with the list of application info
     * 
     * @param apps The list of application info
     */
    public void replaceAll(List<CloudAppInfo> apps) {
        synchronized (helper) {
            try {
                if (database == null || !database.isOpen()) {
                    database = this.helper.getWritableDatabase();
                }
                // The delete and the inserts share one transaction. If anything throws,
                // setTransactionSuccessful is skipped and endTransaction rolls back, leaving the
                // previous rows in place.
                database.beginTransaction();
                database.execSQL("DELETE from DataFromCloudTable");

                // An empty list therefore leaves the table empty, while a null list throws here
                // after the delete and is rolled back.
                for (int i = 0; i < apps.size(); i++) {
                    ContentValues cv = new ContentValues();
                    cv.put("time",
                            apps.get(i).getTime());
                    cv.put("pack",
                            apps.get(i).getPackageName());
                    cv.put("ver",
                            apps.get(i).getVersion());
                    cv.put("mean_delta",
                            apps.get(i).getMeanDelta());
                    cv.put("delta_std_dev",
                            apps.get(i).getDeltaStdDev());
                    cv.put("rating",
                            apps.get(i).getRating());
                    cv.put("ex_time",
                            apps.get(i).getExTime());
                    database.insert("DataFromCloudTable", null, cv);
                }
                database.setTransactionSuccessful();
            } catch (Exception e) {
                Log2.debug("DataFromCloudTable", "update", e);
            } finally {
                if (database != null) {
                    database.endTransaction();
                    database.close();
                }
            }
        }
    }

}
