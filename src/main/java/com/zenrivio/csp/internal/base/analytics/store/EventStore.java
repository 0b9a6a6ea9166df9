/*
 * Stores analytics events as rows of the tb_events table and reads, groups and deletes them. Each
 * public method gets a connection for the table's primary category from CspDBFactory, opens it
 * writable with the held context, runs one insert, delete or query, and releases it in a finally
 * block. Rows whose eventformat equals the json or raw name are treated as current; the "old"
 * methods target every other format value. Event reads go through readEvents, which rebuilds
 * AnalyticsEvent objects from cursor rows. Errors are logged and reported as false, null or a
 * possibly partial list, never thrown to the caller.
 */
package com.zenrivio.csp.internal.base.analytics.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Pair;

import com.zenrivio.csp.internal.base.analytics.AnalyticsEvent;
import com.zenrivio.csp.internal.base.analytics.EventFormat;
import com.zenrivio.csp.internal.base.database.CspDBFactory;
import com.zenrivio.csp.internal.base.database.DBCategory;
import com.zenrivio.csp.internal.base.database.DBTables;
import com.zenrivio.csp.internal.base.database.DbConnection;
import com.zenrivio.csp.internal.base.logging.LogManager;
import com.zenrivio.csp.internal.base.device.DataUtils2;

import java.util.ArrayList;

public class EventStore {

    private static final String TAG = EventStore.class.getSimpleName();
    /**
     * Passed to every database.open call, so it must be set before any read or write method runs.
     */
    private Context context;

    public EventStore(Context context){
        this.context = context;
    }

    /**
     * Fetched anew from the factory singleton on each call; the caller is responsible for opening
     * the connection and releasing it afterwards.
     */
    public DbConnection getDatabase(DBCategory category) {
        return CspDBFactory.getInstance().getDatabase(category);
    }

    /**
     * Placeholders are bound in order as appId, eventType, then the json and raw format names;
     * column 0 must stay rowid because readEvents stores it as the event's component.
     */
    private static String selectEventsQuery = "select rowid,data,rawdata,eventformat from tb_events where appId=? and eventType=? and eventformat IN (?,?);";


    /**
     * The cursor must already sit on a valid row, because the do-while reads the current row
     * before advancing; callers ensure this with moveToFirst. Rows are appended to the given list,
     * and that same list is returned.
     */
    private ArrayList<AnalyticsEvent> readEvents(Cursor cursor, ArrayList<AnalyticsEvent> eventList){
        do {
            String componentId = cursor.getString(0);
            String jsonData = cursor.getString(1);
            String rawData = cursor.getString(2);
            String eventFormat = cursor.getString(3);
            AnalyticsEvent event = new AnalyticsEvent(EventFormat.unknown, false);
            event.setComponent(componentId);

            boolean success = false;
            // Only a case-insensitive match on the raw name takes the raw path; any other value,
            // including legacy formats read by getOldCspEvents, is loaded as JSON with
            // normalization.
            if(eventFormat.equalsIgnoreCase(EventFormat.raw.getName())){
                event.setFormat(EventFormat.raw);
                success = event.loadAndSetRaw(jsonData, rawData);
            }else{
                event.setFormat(EventFormat.json);
                success = event.loadAndNormalize(jsonData, true);
            }

            // A row that fails to load is still added but marked unknown, so callers see one entry
            // per row and must filter out unusable events themselves.
            if(!success){
                event.setFormat(EventFormat.unknown);
            }

            eventList.add(event);
        }while (cursor.moveToNext());

        return eventList;
    }

    public boolean storeEvent(AnalyticsEvent event) {
        DbConnection database = getDatabase(DBTables.getPrimaryCategory("tb_events"));
        // Null events and unknown-format events are rejected here, before the connection is
        // opened, so no release is needed for these returns.
        if (event == null) {

            LogManager.error(TAG, "Event null while storing event");
            return false;
        }
        if (event.getFormat() == EventFormat.unknown) {
            LogManager.error(TAG, "eventFormat unknown while storing event");
            return false;
        }

        try {
            if (!database.open(context, true)) {
                LogManager.error(TAG, "Failed to open database while storing event");
                return false;
            }

            String applicationId = event.getApplicationId();
            String eventType = event.getEventType();

            // Both values are required because getUniqueAppIdEventTypes and
            // getEventsForAppIdAndEventType group and select rows by them.
            if (!DataUtils2.isNonBlank(applicationId) || !DataUtils2.isNonBlank(eventType)) {
                LogManager.error(TAG, "AppId/EventType invalid while storing");
                return false;
            }

            String sourceId = event.getSourceId();
            // A blank source id is stored as the literal four-character string "null", not as SQL
            // NULL.
            if (!DataUtils2.isNonBlank(sourceId)) {
                sourceId = "null";
            }

            String eventFormat = event.getFormat().getName();
            String rawData = event.getRawData();
            String jsonData = event.toJsonString(true);
            // The data column must be non-blank, since readEvents parses it back on every read.
            if (!DataUtils2.isNonBlank(jsonData)) {
                LogManager.error(TAG, "JsonData is null or empty.");
                return false;
            }
            ContentValues values = newContentValues();
            values.put("appId", applicationId);
            values.put("eventType", eventType);
            values.put("sourceId", sourceId);

            values.put("data", jsonData);
            values.put("rawdata", rawData);
            values.put("eventformat", eventFormat);
            // Each new row is written with version 1.
            values.put("version", Integer.valueOf(1));

            long result = database.insert("tb_events", values);
            // Only a positive returned row id counts as success; any other result falls through to
            // return false.
            if (result > 0) {
                return true;
            }
        } catch (Exception ex) {
            LogManager.error(TAG, "Exception in Store : " + ex.getMessage());
        }finally {
            // Runs on every path after the connection was fetched, including the early returns
            // inside the try block.
            database.release();
        }
        return false;
    }

    public boolean deleteEvents(ArrayList<String> rowIdList) {

        // Null and empty lists return false without touching the database, which also avoids
        // building an empty "rowid IN ()" clause.
        if (rowIdList == null) {
            return false;
        }

        if (rowIdList.isEmpty()) {
            return false;
        }

        DbConnection database = getDatabase(DBTables.getPrimaryCategory("tb_events"));

        try {
            if (!database.open(context, true)) {
                LogManager.error(EventStore.TAG, "Failed to open database while deleting");
                return false;
            }

            // One placeholder is added per id, with a comma after every slot except the last; for
            // ids a, b, c this builds "rowid IN (?,?,?)" with whereArgs {a, b, c}.
            String whereArgs[] = new String[rowIdList.size()];
            StringBuilder where = new StringBuilder("rowid IN (");

            int i = 0;
            for (String eventRowId : rowIdList) {
                whereArgs[i] = eventRowId;
                where.append("?");
                if (i < whereArgs.length - 1) {
                    where.append(",");
                }
                ++i;
            }
            where.append(")");

            long count = database.delete("tb_events", where.toString(), whereArgs);
            // True only if at least one row was removed, so a list whose ids all match nothing
            // returns false.
            if (count > 0) {
                return true;
            }
        } catch (Exception ex) {
            LogManager.error(EventStore.TAG, "Exception in Delete : " + ex.getMessage());
        }finally {
            database.release();
        }
        return false;
    }

    /**
     * Returns events whose stored format is neither json nor raw; null means the open failed,
     * while an empty list means no such rows or an error after the list was created.
     */
    public ArrayList<AnalyticsEvent> getOldCspEvents() {
        ArrayList<AnalyticsEvent> eventList = null;

        Cursor cursor = null;

        DbConnection database = getDatabase(DBTables.getPrimaryCategory("tb_events"));
        try {
            if (!database.open(context, true)) {
                LogManager.error(TAG, "Failed to open database while getOldCspEvents");
                return null;
            }

            eventList = new ArrayList<>();
            String query = "select rowid,data,rawdata,eventformat from tb_events where eventformat NOT IN (?,?);";
            String[] selectionArgs = new String[] {EventFormat.json.getName(), EventFormat.raw.getName()};
            cursor = database.query(query,
                    selectionArgs);

            if (cursor.moveToFirst()) {
                eventList = readEvents(cursor, eventList);
            }
        } catch (Exception ex) {
            LogManager.error(TAG, "Exception in get : " + ex.getMessage());
        } finally {
            // The cursor is closed before the connection is released on every path.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }

            database.release();
        }
        return eventList;
    }

    /**
     * Uses the same NOT IN filter as getOldCspEvents, so it removes exactly the rows that method
     * returns; false when none exist.
     */
    public boolean deleteOldCspEvents() {
        DbConnection database = getDatabase(DBTables.getPrimaryCategory("tb_events"));
        try {
            if (!database.open(context, true)) {
                LogManager.error(EventStore.TAG, "Failed to open database while deleting event");
                return false;
            }

            String where = "eventformat NOT IN (?,?);";
            String[] whereArgs = new String[] {EventFormat.json.getName(), EventFormat.raw.getName()};

            long result = database.delete("tb_events", where, whereArgs);
            if (result > 0) {
                return true;
            }
        } catch (Exception ex) {
            LogManager.error(EventStore.TAG, "Exception in delete : " + ex.getMessage());
        }finally {
            database.release();
        }

        return false;
    }

    /**
     * Returns each distinct (appId, eventType) pair among current-format rows; null only if the
     * open fails.
     */
    public ArrayList<Pair<String, String>> getUniqueAppIdEventTypes(){

        ArrayList<Pair<String, String>> uniqueTypeList = null;
        Cursor cursor = null;

        DbConnection database = getDatabase(DBTables.getPrimaryCategory("tb_events"));
        try {
            if (!database.open(context, true)) {
                LogManager.error(TAG, "Failed to open database while gettingUniqueAppIdToEventType");
                return null;
            }

            String query = "select DISTINCT appid, eventtype from tb_events where eventformat IN (?,?);";
            String[] selectionArgs = new String[] {EventFormat.json.getName(), EventFormat.raw.getName()};
            cursor = database.query(query,
                    selectionArgs);

            uniqueTypeList = new ArrayList<>();

            if (cursor.moveToFirst()) {
                do{

                    String uniqueApps = cursor.getString(0);
                    String eventType = cursor.getString(1);

                    // Inside a do-while, continue jumps to the moveToNext condition, so skipping a
                    // blank pair still advances the cursor.
                    if(!DataUtils2.isNonBlank(uniqueApps) || !DataUtils2.isNonBlank(eventType)){
                        continue;
                    }

                    uniqueTypeList.add(new Pair(uniqueApps, eventType));
                }while (cursor.moveToNext());
            }
        } catch (Exception ex) {
            LogManager.error(TAG, "Exception in get : " + ex.getMessage());
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }

            database.release();
        }
        return uniqueTypeList;
    }


    //Retrieve unique appIds in database
    public ArrayList<String> getUniqueApps() {
        Cursor cursor = null;

        DbConnection database = getDatabase(DBTables.getPrimaryCategory("tb_events"));
        // Created before the open attempt, so this method returns an empty list rather than null
        // when the database cannot be opened.
        ArrayList<String> uniqueApps = new ArrayList<>();
        try {
            if (!database.open(context, true)) {
                LogManager.error(TAG, "Failed to open database while getting uniqueApps");
                return uniqueApps;
            }
            // No format filter is applied, so app ids that appear only on old-format rows are
            // included too.
            String query = "select distinct appid from tb_events;";
            cursor = database.query(query,
                    null);

            if (cursor.moveToFirst()) {
                do {
                    String appId = cursor.getString(0);
                    if (DataUtils2.isNonBlank(appId)) {
                        uniqueApps.add(appId);
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception ex) {
            LogManager.error(TAG, "Exception in get : " + ex.getMessage());
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }

            database.release();
        }
        return uniqueApps;
    }


    /**
     * Selects current-format events for one app id and event type; null if the open fails, an
     * empty list when nothing matches.
     */
    public ArrayList<AnalyticsEvent> getEventsForAppIdAndEventType(String appId, String eventType) {
        ArrayList<AnalyticsEvent> eventList = null;
        Cursor cursor = null;

        DbConnection database = getDatabase(DBTables.getPrimaryCategory("tb_events"));

        try {
            if (!database.open(context, true)) {
                LogManager.error(TAG, "Failed to open database while getEventsForAppIdAndEventType");
                return null;
            }

            String []selectionArgs = {appId, eventType, EventFormat.json.getName(), EventFormat.raw.getName()};
            cursor = database.query(selectEventsQuery, selectionArgs);

            eventList = new ArrayList<>();
            if (cursor.moveToFirst()) {
                eventList = readEvents(cursor, eventList);
            }
        } catch (Exception ex) {
            LogManager.error(TAG, "Exception in get : " + ex.getMessage());
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            database.release();
        }
        return eventList;
    }

    /**
     * Creates the empty values holder for a new event row.
     */
    public ContentValues newContentValues() {
        return new ContentValues();
    }
}
