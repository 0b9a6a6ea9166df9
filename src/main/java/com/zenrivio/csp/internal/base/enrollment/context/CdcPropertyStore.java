/*
 * Keeps named string properties in the tb_cdcproperties table, using a DbConnection from
 * CspDBFactory for that table's primary category. getProperty opens the connection, returns the
 * first matching value or null, and releases the connection in every case. setProperty is
 * serialized by a class-wide lock. It stamps each write with the current Unix time in seconds and
 * updates the row, inserting one when none matched.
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

import java.util.concurrent.locks.ReentrantLock;

/**
 * Stores named properties with their last update time in the CDC property table.
 */
public class CdcPropertyStore
{
    /**
     * Static and fair, so it serializes setProperty across every instance in first-come order;
     * getProperty never takes it.
     */
    private static final ReentrantLock lock = new ReentrantLock(true);
    private Context context;
    public CdcPropertyStore(Context context)
    {
        this.context = context;
    }
    public ContentValues newValues()
    {
        return new ContentValues();
    }

    public DbConnection getDatabase(DBCategory databaseCategory)
    {
        return CspDBFactory.getInstance().getDatabase(databaseCategory);
    }

    public String getProperty(String propertyName)
    {
        String propertyValue = null;
        DbConnection database = getDatabase(DBTables.getPrimaryCategory("tb_cdcproperties"));
        Cursor cursor = null;

        try
        {
            if(database.open(context, true))
            {
                cursor = database.query("select value from tb_cdcproperties where name=?", new String[] {propertyName});
                // With no row, the value stays null; if a name appears twice, only the first row
                // is read.
                if(cursor.moveToFirst())
                    propertyValue = cursor.getString(0);
            }
        }
        catch(Exception ex)
        {
            // The exception is only logged, so the caller gets null, the same result as for a
            // missing property.
            LogManager.error("CdcPropertyStore", "Exception in get : " + ex.getMessage());
        }
        finally
        {
            if(cursor != null && !cursor.isClosed())
                cursor.close();

            // Runs even when open returned false or threw, so each getDatabase call is paired with
            // a release.
            database.release();
        }
        
        return propertyValue;
    }

    public boolean setProperty(String propertyName, String propertyValue)
    {
        lock.lock();
        long rowsAffected = 0;
        DbConnection database = getDatabase(DBTables.getPrimaryCategory("tb_cdcproperties"));

        try
        {
            if(database.open(context, true))
            {
                ContentValues values = newValues();
                values.put("value", propertyValue);
                values.put("lastupdated", String.valueOf(DeviceUtils.getUnixTimeSeconds()));
                rowsAffected = database.update("tb_cdcproperties", values,
                        "name = ?", new String[] {propertyName});

                // Zero updated rows means the name is new, so the name column is added and the
                // same values are inserted instead.
                if(rowsAffected <= 0)
                {
                    values.put("name", propertyName);
                    rowsAffected = database.insert("tb_cdcproperties", values);
                }
            }
        }
        catch(Exception ex)
        {
            LogManager.error("CdcPropertyStore", "Exception in set : " + ex.getMessage());
        }
        finally
        {
            database.release();
            // Unlocking in finally, after release, frees the lock even when the update or insert
            // throws.
            lock.unlock();
        }

        // A failed open or a caught exception leaves rowsAffected at 0, which yields false.
        if(rowsAffected > 0)
            return true;
        else
            return false;
    }
}
