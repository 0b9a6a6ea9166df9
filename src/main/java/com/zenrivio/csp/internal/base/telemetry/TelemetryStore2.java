/*
 * Persists telemetry entries as JSON strings in the tb_telemetrystore table and reads or deletes
 * them in bulk. Each method resolves the table's primary category, gets a connection from the
 * CspDBFactory singleton, opens it, does its work and releases the connection in a finally block,
 * logging rather than throwing on failure. Stored rows get a random UUID id, and loads return only
 * the jsonvalue column, with no ordering set by the query.
 */
package com.zenrivio.csp.internal.base.telemetry;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.zenrivio.csp.internal.base.database.CspDBFactory;
import com.zenrivio.csp.internal.base.database.DBCategory;
import com.zenrivio.csp.internal.base.database.DBTables;
import com.zenrivio.csp.internal.base.database.DbConnection;
import com.zenrivio.csp.internal.base.logging.LogManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;

public class TelemetryStore2 {
    private static final String TAG = TelemetryStore2.class.getSimpleName();
    private Context context;
    private static final ReentrantLock LOCK = new ReentrantLock(true);

    public TelemetryStore2(Context context) {
        this.context = context;
    }

    public DbConnection getDatabase(DBCategory category) {
        CspDBFactory instance = CspDBFactory.getInstance();
        return instance.getDatabase(category);
    }


    /**
     * Returns null, not an empty list, when the database cannot be opened, the table has no rows
     * or an exception occurs; otherwise one string per row.
     */
    public ArrayList<String> loadEvents() {
        ArrayList<String> rawEvents = null;
        DBCategory category = DBTables.getPrimaryCategory("tb_telemetrystore");
        DbConnection connection = this.getDatabase(category);
        Cursor cursor = null;
        try{
            if (!connection.open(context, false)) {
                LogManager.error(TAG,"Failed to open report database while retrieving");
                return rawEvents;
            }
            cursor = connection.query("select id,jsonvalue  from tb_telemetrystore ", (String[])null);

            if (cursor.moveToFirst()) {
                rawEvents = new ArrayList<>();
                do {
                    // Column 1 is jsonvalue; the id in column 0 is selected but not kept.
                    rawEvents.add(cursor.getString(1));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            LogManager.error(TAG,"Exception in get : "+e.getMessage());
        } finally {
            if(cursor != null && !cursor.isClosed() ) {
                cursor.close();
            }
            connection.release();
        }
        return rawEvents;
    }

    public boolean storeEvents(ArrayList<String> items) {
        boolean status = false;
        DBCategory category = DBTables.getPrimaryCategory("tb_telemetrystore");
        DbConnection connection = this.getDatabase(category);
        // A null list returns false before the database is opened.
        if(items == null) {
            LogManager.error(TAG,"items was null in store method");
            return status;
        }
        try{
            if (!connection.open(context, false)) {
                LogManager.error(TAG,"Unable to open ReportDatabase");
                return status;
            }

            // Rows are inserted one at a time with no enclosing transaction here, so a failed
            // insert returns false while earlier rows stay stored; an empty list inserts nothing
            // and returns true.
            for(String item: items) {
                ContentValues cvalues = this.newContentValues();
                cvalues.put("id", UUID.randomUUID().toString());
                cvalues.put("jsonvalue", item);
                // A negative result from insert counts as failure.
                status =  connection.insert("tb_telemetrystore", cvalues) >= 0;
                if(!status) {
                    return status;
                }
            }
            status = true;
        } catch (Exception e) {
            LogManager.error(TAG,"Exception in Store : "+e.getMessage());
        } finally {
            connection.release();
        }
        return status;
    }

    public void clearEvents() {
        DBCategory category = DBTables.getPrimaryCategory("tb_telemetrystore");
        DbConnection connection = this.getDatabase(category);
        try{
            if (!connection.open(context, false)) {
                LogManager.error(TAG,"Failed to open database while clear");
                return;
            }

            // A null where clause and null arguments delete every row in the table.
            connection.delete("tb_telemetrystore", null, null);
        } catch (Exception e) {
            LogManager.error(TAG,"Exception in clear : "+e.getMessage());
        } finally {
            connection.release();
        }
    }


    /**
     * Kept as a method so that each insert gets a fresh ContentValues instance.
     */
    public ContentValues newContentValues() {
        return new ContentValues();
    }
}
