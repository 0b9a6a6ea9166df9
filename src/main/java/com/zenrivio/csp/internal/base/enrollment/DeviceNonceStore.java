/*
 * Stores pairs of tempid1 and tempid2 values in tb_devicenonceinfo and lists the tempid2 values
 * recorded for a given tempid1. Each method fetches a connection for the table's primary category,
 * opens it, runs one statement and releases it in finally. No lock is taken. storeNonce inserts
 * without checking for an existing pair, so one tempid1 can map to many tempid2 values, repeats
 * included.
 */
package com.zenrivio.csp.internal.base.enrollment;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.zenrivio.csp.internal.base.database.CspDBFactory;
import com.zenrivio.csp.internal.base.database.DBCategory;
import com.zenrivio.csp.internal.base.database.DBTables;
import com.zenrivio.csp.internal.base.database.DbConnection;
import com.zenrivio.csp.internal.base.logging.LogManager;

import java.util.ArrayList;

public class DeviceNonceStore {
    private static final String logTag = DeviceNonceStore.class.getSimpleName();
    private Context context;

    public DeviceNonceStore(Context context){
        this.context = context;
    }

    public DbConnection getDatabase(DBCategory areaType){
        return CspDBFactory.getInstance().getDatabase(areaType);
    }

    /**
     * Never returns null: an unopened connection, no matching rows or a logged exception all give
     * an empty or partly filled list. tempid1 is bound as a query parameter, and values come back
     * in the order the database returns them.
     */
    public ArrayList<String> loadNonces(String tempid1) {
        ArrayList<String> values = new ArrayList<String>(); ;
        Cursor cur = null;
        DbConnection dc = getDatabase(DBTables.getPrimaryCategory("tb_devicenonceinfo"));

        try {
            if(dc.open(context, true)) {
                cur = dc.query("SELECT tempid2 FROM tb_devicenonceinfo where tempid1=?",
                        new String[] {tempid1});
                // The null check on the cursor lets a missing result fall through to an empty
                // list.
                if (cur != null && cur.moveToFirst()) {
                    do {
                        String tempid2 = cur.getString(0);
                        values.add(tempid2);
                    } while (cur.moveToNext());
                }
            }
        } catch(Exception e) {
            LogManager.error(logTag, "Exception in get : " + e.getMessage());
        }
        finally {
            if(null != cur && !cur.isClosed())
                cur.close();
            dc.release();
        }
        return values;
    }

    /**
     * Clears the whole table. Returns true only when at least one row was removed, so on an
     * already empty table it returns false.
     */
    public boolean deleteAll() {
        boolean result = false;
        DbConnection dc = getDatabase(DBTables.getPrimaryCategory("tb_devicenonceinfo"));
        try {
            if(dc.open(context, true)) {
                if (dc.delete("tb_devicenonceinfo", null, null)  > 0)
                {
                    result = true;
                }
            }
        } catch (Exception e) {
            LogManager.error(logTag, "Exception in delete : " + e.getMessage());
        } finally {
            dc.release();
        }
        return result;
    }

    /**
     * Returns true when the insert reports a new row, and false when the connection does not open
     * or the insert throws.
     */
    public boolean storeNonce(String tempid1, String tempid2) {
        boolean result = false;
        DbConnection dc = getDatabase(DBTables.getPrimaryCategory("tb_devicenonceinfo"));
        try {
            if(dc.open(context, true)) {
                ContentValues fieldValues = newValues();
                fieldValues.put("tempid1", tempid1);
                fieldValues.put("tempid2", tempid2);
                result = (dc.insert("tb_devicenonceinfo", fieldValues) > 0);
            }
        } catch (Exception e) {
            LogManager.error(logTag, "Exception in CspDeviceIdStore Store : " + e.getMessage());
        } finally {
            dc.release();
        }
        return result;
    }

    public ContentValues newValues() {
        return new ContentValues();
    }
}
