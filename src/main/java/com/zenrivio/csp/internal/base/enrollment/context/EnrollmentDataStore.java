/*
 * Stores one JSON string per app in tb_appData, keyed by appid, with a last-update time in
 * seconds. Each public operation gets a DbConnection from CspDBFactory for the table's primary
 * category, opens it, runs its query or write, and releases it in finally, so callers never hold a
 * connection. getData returns null when it cannot open or finds no row, getAll returns null when
 * it cannot open, and put reports success as a boolean.
 */
package com.zenrivio.csp.internal.base.enrollment.context;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.zenrivio.csp.internal.base.database.CspDBFactory;
import com.zenrivio.csp.internal.base.database.DBCategory;
import com.zenrivio.csp.internal.base.database.DBTables;
import com.zenrivio.csp.internal.base.database.DbConnection;
import com.zenrivio.csp.internal.base.device.DeviceUtils;
import com.zenrivio.csp.internal.base.logging.LogManager;

import java.util.HashMap;

public class EnrollmentDataStore {
    private Context context;
    /**
     * Shared by hasEntry and getData. Only the data column is selected, so it is read at index 0.
     */
    private final String selectQuery = "SELECT data from tb_appData WHERE appid=?";
    private static final String tag = EnrollmentDataStore.class.getSimpleName();

    public EnrollmentDataStore(Context ctx){
        context = ctx;
    }

    /**
     * Expects a connection that is already open, and neither opens nor releases it; put owns that
     * connection. True when at least one row matches appId.
     */
    private boolean hasEntry(DbConnection conn, String appId){
        boolean hasData = false;
        Cursor cursor = conn.query(selectQuery, new String[]{appId});
        try{
            if(cursor.moveToFirst()) hasData = true;
        }finally{
            if(cursor != null && !cursor.isClosed()) cursor.close();
        }
        return hasData;
    }

    /**
     * Every call asks the factory singleton for the connection of that category.
     */
    public DbConnection getDatabase(DBCategory category)
    {
        return CspDBFactory.getInstance().getDatabase(category);
    }

    /**
     * Returns the data of the first matching row. It returns null when the connection does not
     * open, no row matches, or an exception is logged.
     */
    public String getData(String appId){
        String res = null;
        DbConnection dbConn = getDatabase(DBTables.getPrimaryCategory("tb_appData"));
        Cursor cursor = null;

        try{
            if(dbConn.open(context, true)){
                cursor = dbConn.query(selectQuery, new String[]{appId});
                if(cursor.moveToFirst()){
                    res = cursor.getString(0);
                }
            }
            return res;
        }catch(Exception ex){
            LogManager.error(tag, "Exception in CspEnrollmentDataStore get : " + ex.getMessage());
        }finally{
            if(cursor != null && !cursor.isClosed()) cursor.close();
            // Runs on every path, including the return inside the try, so the connection is
            // released once per call. The cursor is closed before that.
            dbConn.release();
        }

        return null;
    }

    /**
     * Maps appid to data for every row. A later row with the same appid overwrites an earlier one,
     * and an empty table gives an empty map.
     */
    public HashMap<String, String> getAll(){
        String query = "SELECT appid, data from tb_appData";
        HashMap<String, String> res = new HashMap<String, String>();
        DbConnection dbConn = getDatabase(DBTables.getPrimaryCategory("tb_appData"));
        Cursor cursor = null;

        try{
            if(dbConn.open(context, true)){
                cursor = dbConn.query(query, null);
                if(cursor.moveToFirst()){
                    do{
                        res.put(cursor.getString(0),cursor.getString(1));
                    }while(cursor.moveToNext());
                }
                return res;
            }
            return null;
        }catch(Exception ex){
            LogManager.error(tag, "Exception in CspEnrollmentDataStore get : " + ex.getMessage());
        }finally{
            if(cursor != null && !cursor.isClosed()) cursor.close();
            dbConn.release();
        }
        // rows read before the failure are still returned
        return res;
    }

    /**
     * When fromServer is true, the row is written with replace. When it is false, the code checks
     * for an existing row and then updates or inserts. The result is true only when the write
     * reports a count or id above zero. num stays -1 if the connection does not open, so the
     * result is then false.
     */
    public boolean put(String appId, String json, boolean fromServer){
        long num = -1;
        DbConnection dbConn = getDatabase(DBTables.getPrimaryCategory("tb_appData"));
        try{
            if(dbConn.open(context, true)){
                ContentValues cv = newContentValues();
                cv.put("appid",appId);
                cv.put("data", json);
                // Every write stamps the current Unix time in seconds, stored as text.
                cv.put("lastUpdateTime", String.valueOf(DeviceUtils.getUnixTimeSeconds()));
                if(fromServer){
                    num = dbConn.replace("tb_appData",cv);
                } else {
                    if(hasEntry(dbConn, appId)){
                        num = dbConn.update("tb_appData",cv,"appid=?",new String[]{appId});
                    }else{
                        num = dbConn.insert("tb_appData",cv);
                    }
                }

                if(num > 0) return true;
            }
        }catch(Exception ex){
            LogManager.error(tag, "Exception in Store : " + ex.getMessage());
        }finally{
            dbConn.release();
        }
        return false;
    }

    /**
     * Package-private factory for the ContentValues that put fills.
     */
    ContentValues newContentValues()
    {
        return new ContentValues();
    }
}
