package com.zenrivio.csp.internal.base.analytics.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.zenrivio.csp.internal.base.analytics.EventKey;
import com.zenrivio.csp.internal.base.database.CspDBFactory;
import com.zenrivio.csp.internal.base.database.DBCategory;
import com.zenrivio.csp.internal.base.database.DBTables;
import com.zenrivio.csp.internal.base.database.DbConnection;
import com.zenrivio.csp.internal.base.logging.LogManager;

import java.util.HashMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * This class provides helper methods required by analytics agent for storing event upload info.
 * Currently stores last upload time for an event
 */
public class EventUploadStore
{
    // TAG - a string literal for purpose of logging
    private static final String tag = EventUploadStore.class.getSimpleName();
    private Context context;
    /**
     * This lock is static, so every instance shares it and storeItem calls are serialised
     * process-wide. It is fair, so waiting threads acquire it in arrival order.
     */
    private final static ReentrantLock lock = new ReentrantLock(true);

    /**
     * Store instance in constructor
     */
    public EventUploadStore(Context context)
    {
        this.context = context;
    }

    /**
     * Provides appropriate DBConnection instance, based on supplied DBCategory
     */
    public DbConnection getDatabase(DBCategory filter)
    {
        return CspDBFactory.getInstance().getDatabase(filter);
    }

    /**
     * Gets all items in the eventupload table.
     * @return Item on upload info for an event
     */
    public HashMap<EventKey, Long> getAllItems()
    {
        HashMap<EventKey,Long> allItems = null;
        DbConnection aDb = getDatabase(DBTables.getPrimaryCategory("tb_eventupload"));
        Cursor results = null;
        try
        {
            // Open database first
            if(aDb.open(context, true))
            {
                String queryString = "SELECT appid, eventtype, lastUploadTime from tb_eventupload;";
                results = aDb.query(queryString,null);
                // The map is created only after the database opens, so an empty map means the
                // table has no rows.
                allItems = new HashMap<>();
                if(results.moveToFirst())
                {
                    do
                    {
                        EventKey mapKey = new EventKey();
                        mapKey.setFirst(results.getString(0));
                        mapKey.setSecond(results.getString(1));
                        allItems.put(mapKey, results.getLong(2));
                    } while(results.moveToNext());
                }
            }
            else
            {
                LogManager.error(tag, "Failed to open database for getting AllItems");
                allItems = null;
            }
        }
        catch(Exception err)
        {
            LogManager.error(tag, "Exception in get : " + err.getMessage());
        }
        finally
        {
            if (results != null && !results.isClosed())
                results.close();
            // The connection is released whether or not open succeeded.
            aDb.release();
        }
        // Returns null if the database cannot be opened or an exception occurs before the map is
        // created. An exception while reading rows returns the rows read so far.
        return allItems;
    }

    /**
     * Stores an Item in the db, with the upload time epoch
     * @return true if operation is successful. false otherwise
     */
    public boolean storeItem(final String appId, final String eventType, final long epochToUpdate)
    {
        // The lock is held across the update and the insert so that two threads storing the same
        // appid and eventType cannot both find no row and both insert one. The finally block below
        // releases it.
        lock.lock();
        long rowId = 0;
        boolean success = false;
        DbConnection aDb = getDatabase(DBTables.getPrimaryCategory("tb_eventupload"));
        try
        {
            // open db
            if(aDb.open(context, true))
            {
                ContentValues cV = newValues();
                cV.put("appid", appId);
                cV.put("eventType", eventType);
                cV.put("lastUploadTime", epochToUpdate);
                // Try to update the values if present, otherwise insert fresh
                rowId = aDb.update("tb_eventupload", cV, "appid=? AND eventType=?", new String[]{appId, eventType});
                // update returns the number of rows changed. Zero means no row exists yet for this
                // appid and eventType, so a new row is inserted.
                if (rowId <= 0)
                    rowId = aDb.insert("tb_eventupload", cV);
                if (rowId > 0)
                    success = true;
            }
            else
            {
                LogManager.error(tag, "Failed to open database while storing events upload info");
            }
        }
        catch(Exception err)
        {
            LogManager.error(tag, "Exception in Store : " + err.getMessage());
        }
        finally
        {
            aDb.release();
            // Release the lock in every case
            lock.unlock();
        }
        return success;
    }

    /**
     * Use this method to create content values. This returns instance of ContentValue class
     */
    public ContentValues newValues()
    {
        return new ContentValues();
    }
}
