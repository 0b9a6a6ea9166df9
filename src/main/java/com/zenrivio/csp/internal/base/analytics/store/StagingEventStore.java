/*
 * Stages analytics events in the tb_staging table and reads them back by application id. Each
 * public method gets a DbConnection from getDatabase for the table's primary category, opens it
 * with the stored context, runs one query or write, and releases it in a finally block.
 * insertEvent and insertEvents write rows, getUniqueAppIds lists the app ids present,
 * getEventsForAppId rebuilds AnalyticsEvent objects from one app's rows, and deleteEventsForAppId
 * purges them. Failures are logged and reported as false or as an empty or partial list rather
 * than thrown.
 */
package com.zenrivio.csp.internal.base.analytics.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.zenrivio.csp.internal.base.analytics.AnalyticsEvent;
import com.zenrivio.csp.internal.base.analytics.EventFormat;
import com.zenrivio.csp.internal.base.database.CspDBFactory;
import com.zenrivio.csp.internal.base.database.DBCategory;
import com.zenrivio.csp.internal.base.database.DBTables;
import com.zenrivio.csp.internal.base.database.DbConnection;
import com.zenrivio.csp.internal.base.device.DataUtils2;
import com.zenrivio.csp.internal.base.logging.LogManager;

import java.util.ArrayList;

/**
 * This class provides helper methods required by analytics agent
 * for storing/inserting events and their related data
 */
public class StagingEventStore
{
    //TAG - a string literal for purpose of logging
    private static final String tag = StagingEventStore.class.getSimpleName();
    /**
     * Context handed to each DbConnection.open call made by this store.
     */
    private Context context;

    /**
     * Store instance in constructor
     */
    public StagingEventStore(Context context)
    {
        this.context = context;
    }

    /**
     * Provides appropriate DBConnection instance, based on supplied DBCategory
     */
    public DbConnection getDatabase(DBCategory filter)
    {
        // Every method here passes the primary category of tb_staging, so all reads and writes go
        // through whatever connection the factory returns for that category.
        return CspDBFactory.getInstance().getDatabase(filter);
    }

    /**
     * Gets list of unique application id
     * @return array containing application id
     */
    public ArrayList<String> getUniqueAppIds()
    {
        Cursor results = null;
        // Created before the try so that a failed open or an exception still returns an empty list
        // rather than null.
        ArrayList<String> appIdList = new ArrayList<>();
        DbConnection aDb = getDatabase(DBTables.getPrimaryCategory("tb_staging"));
        try
        {
            // Open database first
            if(aDb.open(context, false))
            {
                String queryString = "select distinct appId from tb_staging";
                results = aDb.query(queryString, null);
                if(results.moveToFirst())
                {
                    do
                    {
                        String appId = results.getString(0);
                        // Blank ids are skipped, so rows with a missing appId never appear in the
                        // result even though the query already removes duplicates.
                        if(DataUtils2.isNonBlank(appId))
                            appIdList.add(appId);
                    } while(results.moveToNext());
                }
            }
            else
            {
                LogManager.error(tag, "Failed to open database while getUniqueApps");
            }
        }
        catch(Exception err)
        {
            LogManager.error(tag, "Exception in getUniqueAps");
        }
        finally
        {
            if (results != null && !results.isClosed())
                results.close();
            aDb.release();
        }

        return appIdList;
    }

    /**
     * Gets list of events for the given app id
     * @param appId application id
     * @return array containing events for the given app id, if no events, then array would be empty
     */

    public ArrayList<AnalyticsEvent> getEventsForAppId(String appId)
    {
        ArrayList<AnalyticsEvent> eventList = new ArrayList<>();
        DbConnection aDb = getDatabase(DBTables.getPrimaryCategory("tb_staging"));
        Cursor results = null;
        try
        {
            //Open database first
            if(aDb.open(context, true)) {
                // rowid is read as the first column and becomes the event's component, which ties
                // each rebuilt event to its staging row.
                String queryString = "select rowid,data,rawdata,eventformat from tb_staging where appid=?";
                results = aDb.query(queryString, new String[]{appId});
                // Reassigned in every branch below, so each row gets its own conversion outcome
                // rather than inheriting the previous row's.
                boolean isEventConversionSuccessful = false;
                if (results.moveToFirst())
                {
                    do{
                        String componentId = results.getString(0);
                        String eventdataJson = results.getString(1);
                        String eventdataRaw = results.getString(2);
                        String eventDataFormat = results.getString(3);
                        AnalyticsEvent newEvent = new AnalyticsEvent();
                        newEvent.setComponent(componentId);
                        // The stored format name chooses the loader: json rows are normalized from
                        // data, raw rows combine data and rawdata, and any other name or a failed
                        // load leaves the event marked unknown.
                        if (eventDataFormat.equalsIgnoreCase(EventFormat.json.getName()))
                        {
                            newEvent.setFormat(EventFormat.json);
                            isEventConversionSuccessful = newEvent.loadAndNormalize(eventdataJson, true);
                        }
                        else if (eventDataFormat.equalsIgnoreCase(EventFormat.raw.getName()))
                        {
                            newEvent.setFormat(EventFormat.raw);
                            isEventConversionSuccessful = newEvent.loadAndSetRaw(eventdataJson, eventdataRaw);
                        }
                        else
                        {
                            isEventConversionSuccessful = false;
                        }
                        if (!isEventConversionSuccessful)
                        {
                            newEvent.setFormat(EventFormat.unknown);
                        }
                        // Events are added whatever their conversion outcome, so callers must
                        // check the format to tell usable events from unknown ones.
                        eventList.add(newEvent);
                    } while(results.moveToNext());
                }
            }
            else
            {
                LogManager.error(tag, "Failed to open database while getEventsForAppId");
            }
        }
        catch(Exception err)
        {
            //Exception occurred
            LogManager.error(tag, "Exception occurred in getting EventsForAppId"+appId);
        }
        finally
        {
            // If an exception ends the loop, the events read so far are still returned; the cursor
            // is closed and the connection released either way.
            if (results != null && !results.isClosed())
                results.close();
            aDb.release();
        }

        return eventList;
    }

    /**
     * Stores given event in the staging database
     * @param inputEvent Event instance
     * @return stored successfully
     */
    public boolean insertEvent(AnalyticsEvent inputEvent)
    {
        DbConnection aDb = getDatabase(DBTables.getPrimaryCategory("tb_staging"));
        boolean success = false;
        long rowId = 0;
        // A null event returns false without opening the database.
        if(inputEvent == null)
        {
            LogManager.error(tag, "Event null while storing event");
        }
        else
        {
            try
            {
                // Open database first
                if(aDb.open(context, true))
                {
                    String appId = inputEvent.getApplicationId();
                    String eventType = inputEvent.getEventType();
                    // A row is written only when the format is known and both app id and event
                    // type are non-blank; otherwise the error is logged and false is returned.
                    if ((inputEvent.getFormat() == EventFormat.unknown) || !DataUtils2.isNonBlank(appId) ||
                            !DataUtils2.isNonBlank(eventType))
                    {
                        LogManager.error(tag, "eventFormat unknown or appID/eventType invalid while storing event");
                    }
                    else
                    {
                        String sourceId = inputEvent.getSourceId();
                        // A blank source id is stored as the four-letter string "NULL", not as an
                        // SQL null value.
                        if(!DataUtils2.isNonBlank(sourceId))
                            sourceId = "NULL";
                        String eventFormat = inputEvent.getFormat().getName();
                        String rawData = inputEvent.getRawData();
                        String eventDataJson = inputEvent.toJsonString(true);
                        // If serialization yields a blank string nothing is inserted and the
                        // method returns false.
                        if (DataUtils2.isNonBlank(eventDataJson))
                        {
                            ContentValues cV = newValues();
                            cV.put("appId", appId);
                            cV.put("eventType", eventType);
                            cV.put("sourceId", sourceId);
                            cV.put("data", eventDataJson);
                            cV.put("rawdata", rawData);
                            cV.put("eventformat", eventFormat);
                            // Every staged row is tagged with version 1.
                            cV.put("version", Integer.valueOf(1));
                            rowId = aDb.insert("tb_staging", cV);
                            // Success means insert returned a positive row id; zero or a negative
                            // value leaves success false.
                            if (rowId > 0)
                                success = true;
                        }
                    }
                }
                else
                    LogManager.error(tag, "failed to open database in insert");
            }
            catch(Exception err)
            {
                LogManager.error(tag,"Exception in Insert : " + err.getMessage());
            }
            finally
            {
                aDb.release();
            }
        }
        return success;
    }

    /**
     * Store given list of events in the staging database
     * @param eventsArray list of event
     * @return stored successfully
     */
    public boolean insertEvents(final ArrayList<AnalyticsEvent> eventsArray) {
        boolean success = false;
        if ((eventsArray != null) && (!eventsArray.isEmpty())) {
            for (AnalyticsEvent event : eventsArray) {
                // insertEvent is called before the OR so short-circuiting never skips an event;
                // the result is true if any insert succeeded, e.g. three events where only the
                // second fails still give true, while a null or empty list gives false.
                success = insertEvent(event) || success;
            }
        }
        return success;
    }

    public ContentValues newValues()
    {
        return new ContentValues();
    }

    /**
     * Deletes entries mapping to a particular appid
     * @param appId appid of entries to be purged
     * @return true on success, false otherwise
     */
    public boolean deleteEventsForAppId(String appId)
    {
        boolean delSuccessful = false;
        DbConnection aDb = getDatabase(DBTables.getPrimaryCategory("tb_staging"));
        try
        {
            if(!(aDb.open(context, true)))
            {
                LogManager.error(tag, "Unable to open database while deletingEventsForAppID");
                // This early return, like the one below, still runs the finally block, so the
                // connection is released.
                return false;
            }
            long delcount = aDb.delete("tb_staging", "appId=?", new String[]{appId});
            // Deleting zero rows counts as failure, so an app id with no staged events yields
            // false even though nothing is left to purge.
            if(delcount <= 0)
            {
                return false;
            }
            delSuccessful = true;
        }
        catch(Exception err)
        {
            LogManager.error(tag, "Exception in delete : " + err.getMessage());
        }
        finally
        {
            aDb.release();
        }

        return delSuccessful;
    }
}
