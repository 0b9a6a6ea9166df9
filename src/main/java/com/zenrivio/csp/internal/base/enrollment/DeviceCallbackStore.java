/*
 * Keeps one path string per app id in the tb_devicecallback table and reads every stored path
 * back. Each call fetches a connection from CspDBFactory for the table's primary category, opens
 * it, runs its statements and releases it in a finally block. Writes go through a class-wide fair
 * lock, so the update-then-insert pair in storeDllPath runs for one caller at a time across all
 * instances.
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
import java.util.concurrent.locks.ReentrantLock;

public class DeviceCallbackStore {
    private static final String logTag = DeviceCallbackStore.class.getSimpleName();
    private Context context;
    /**
     * Static, so every instance shares it; fair, so waiting writers get it in arrival order.
     */
    private static final ReentrantLock lock = new ReentrantLock(true);
    public DeviceCallbackStore(Context context){
        this.context = context;
    }

    public DbConnection getDatabase(DBCategory areaType){
        return CspDBFactory.getInstance().getDatabase(areaType);
    }
    /**
     * Returns the second column of every row, read by position from SELECT *, so the result
     * depends on the table's column order. Returns null when the connection cannot be opened and
     * an empty list when the table has no rows. An exception is logged and the method returns
     * whatever paths were read before it.
     */
    public ArrayList<String> loadDllPaths() {
        ArrayList<String> paths = null;
        paths = new ArrayList<String>();

        DbConnection dc = getDatabase(DBTables.getPrimaryCategory("tb_devicecallback"));
        Cursor cur = null;
        try {
            if(dc.open(context, true)) {
                cur = dc.query("SELECT * FROM tb_devicecallback", null);
                if (cur.moveToFirst()) {
                    do {
                        String dllPath = cur.getString(1);

                        paths.add(dllPath);
                    } while (cur.moveToNext());
                }
            } else
                paths = null;
        } catch(Exception e) {
            LogManager.error(logTag, "Exception in get : " + e.getMessage());
        }
        finally {
            if(null != cur && !cur.isClosed())
                cur.close();
            dc.release();
        }

        return paths;
    }

    /**
     * Upsert keyed by appid: the update tries to change an existing row's dllpath, and only when
     * it touched no rows is appid added to the same values and a new row inserted. Returns false
     * when the connection does not open or neither write adds or changes a row.
     */
    public boolean storeDllPath(String appid, String dllPath) {
        boolean result = false;
        // Taken before the try, so the unlock in finally only runs for a lock this thread holds.
        lock.lock();
        DbConnection dc = getDatabase(DBTables.getPrimaryCategory("tb_devicecallback"));
        try {
            if(dc.open(context, true)) {
                ContentValues fieldValues = newValues();
                fieldValues.put("dllpath", dllPath);

                result = (dc.update("tb_devicecallback", fieldValues,
                        "appid = ?", new String[]{appid}) > 0);

                if (!result) {
                    fieldValues.put("appid", appid);
                    result = (dc.insert("tb_devicecallback", fieldValues) > 0);
                }
            }
        } catch (Exception e) {
            LogManager.error(logTag, "Exception in Store : " + e.getMessage());
        } finally {
            dc.release();
            lock.unlock();
        }
        return result;
    }

    public ContentValues newValues() {
        return new ContentValues();
    }
}
