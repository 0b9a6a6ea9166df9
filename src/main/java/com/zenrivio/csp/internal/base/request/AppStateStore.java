/*
 * Reads and writes per-application rows of the tb_appid table, keyed by app_id and holding a state
 * and a ppMeteringData value. Each method gets a connection for the table's primary category from
 * CspDBFactory, opens it, runs one statement and calls release in finally. Only storeState takes
 * the class-wide lock, so reads can run alongside a write.
 */
package com.zenrivio.csp.internal.base.request;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.zenrivio.csp.internal.base.database.CspDBFactory;
import com.zenrivio.csp.internal.base.database.DBCategory;
import com.zenrivio.csp.internal.base.database.DBTables;
import com.zenrivio.csp.internal.base.database.DbConnection;
import com.zenrivio.csp.internal.base.logging.LogManager;

import java.util.HashMap;
import java.util.concurrent.locks.ReentrantLock;

public class AppStateStore {

    private static final String TAG = AppStateStore.class.getSimpleName();
    /**
     * Static and fair, so it is shared by every instance and waiting writers acquire it in arrival
     * order.
     */
    private static final ReentrantLock lock = new ReentrantLock(true);
    private Context mContext;

    public AppStateStore(Context context) {
        mContext = context;
    }

    public DbConnection getCategoryDb(DBCategory category) {
        return CspDBFactory.getInstance().getDatabase(category);
    }

    public String getState(String appId) {
        DbConnection db = null;
        Cursor cursor = null;
        // "0" is returned when there is no row for the app, open returns false or the query
        // throws.
        String appState = "0";

        db = getCategoryDb(DBTables.getPrimaryCategory("tb_appid"));
        try {
            if (db.open(mContext, true)) {
                cursor = db.query(
                        "SELECT state FROM tb_appid where app_id=?", new String[]{appId});
                if (cursor.moveToFirst()) {
                    appState = cursor
                            .getString(0);
                }

            }
        } catch (Exception e) {
            LogManager.error(TAG,
                    "Exception in get : " + e.getMessage());
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            // release is called whether or not open succeeded.
            db.release();
        }
        // A NULL or empty stored state is also reported as "0".
        if (appState == null || appState.isEmpty()) {
            appState = "0";
        }
        return appState;

    }

    public HashMap<String, String> getAllStates() {

        DbConnection db = null;
        Cursor cursor = null;
        HashMap<String, String> appState = new HashMap<String, String>();

        db = getCategoryDb(DBTables.getPrimaryCategory("tb_appid"));
        try {
            if (db.open(mContext, true)) {
                cursor = db.query(
                        "SELECT * FROM tb_appid", null);
                if (cursor.moveToFirst()) {
                    do {
                        // When two rows share the same first-column value, the later row
                        // overwrites the earlier one.
                        appState.put(
                                cursor.getString(0),
                                cursor.getString(1));

                    } while (cursor.moveToNext());
                }

            }
        } catch (Exception e) {
            LogManager.error(TAG,
                    "Exception in get : " + e.getMessage());
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            db.release();
        }

        return appState;

    }

    public boolean storeState(String appId, String state) {
        DbConnection db = null;
        lock.lock();
        boolean isRowInserted = false;
        db = getCategoryDb(DBTables.getPrimaryCategory("tb_appid"));
        try {

            if (db.open(mContext, true)) {

                ContentValues appsValues = newContentValues();
                appsValues.put("app_id", appId);
                appsValues.put("state", state);
                // Update is tried first; a result of 0 or less means no row for this app_id was
                // changed.
                long respId = db.update("tb_appid",
                        appsValues, "app_id=?",
                        new String[]{appId});
                if (respId <= 0) {// no existing row for the app
                    // New rows get an empty ppMeteringData, while updates leave the existing value
                    // untouched.
                    appsValues.put("ppMeteringData", ""); // default entry
                    respId = db.insert("tb_appid",
                            appsValues);
                }

                // Success means the update changed a row or the insert returned a positive result;
                // a closed database or an exception gives false.
                if (respId > 0) {
                    isRowInserted = true;
                }
            }

        } catch (Exception e) {
            LogManager.error(TAG,
                    "Exception in Store : " + e.getMessage());
        } finally {
            db.release();
            lock.unlock();
        }

        return isRowInserted;

    }

    public ContentValues newContentValues() {
        return new ContentValues();
    }

    public String getPpMeteringData(String appId) {

        DbConnection db = null;
        Cursor cursor = null;
        // Unlike getState, this defaults to null when no row is found or an error occurs.
        String ppMeterData = null;

        db = getCategoryDb(DBTables.getPrimaryCategory("tb_appid"));
        try {
            if (db.open(mContext, true)) {
                cursor = db.query(
                        "SELECT ppMeteringData FROM tb_appid where app_id=?", new String[]{appId});
                if (cursor.moveToFirst()) {
                    ppMeterData = cursor
                            .getString(0);

                }

            }
        } catch (Exception e) {
            LogManager.error(TAG,
                    "Exception in getPPVersion : " + e.getMessage());
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            db.release();
        }

        return ppMeterData;
    }
}
