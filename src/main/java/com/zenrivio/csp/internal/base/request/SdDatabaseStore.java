/*
 * Stores and reads back one service discovery record per app id in the tb_servicediscovery table,
 * with StringListCache as an in-memory layer in front of it. saveResponse writes the record to
 * each database category registered for the table and, if any write succeeds, puts the same four
 * strings into the cache. loadFromDatabase reads the cache first and falls back to a query on the
 * primary category, which refills the cache. Both sides keep the values in the order sdjson, ttl,
 * routing_params, etag, and the index-based reads depend on that order.
 */
package com.zenrivio.csp.internal.base.request;

import android.content.ContentValues;
import android.content.Context;

import com.zenrivio.csp.internal.base.database.CspDBFactory;
import com.zenrivio.csp.internal.base.database.DBCategory;
import com.zenrivio.csp.internal.base.database.DBTables;
import com.zenrivio.csp.internal.base.database.DbConnection;
import com.zenrivio.csp.internal.base.database.StringListCache;
import com.zenrivio.csp.internal.base.device.DataUtils2;
import com.zenrivio.csp.internal.base.logging.LogManager;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

public class SdDatabaseStore {
    private static final String TAG = SdDatabaseStore.class.getSimpleName();
    private StringListCache dbHelper;
    /**
     * Static and fair, so writes from all instances run one at a time and waiting threads get the
     * lock in arrival order.
     */
    private static final ReentrantLock lock = new ReentrantLock(true);
    private Context context = null;

    public SdDatabaseStore(Context context) {
        this.context = context;
        this.dbHelper = getDbHelper();
    }

    /**
     * Upserts into each category: an update keyed by appid, then an insert when no row changed.
     * Returns true if at least one category stored a row. A failure in one category is logged, and
     * the loop moves on to the next.
     */
    private boolean storeToDatabase(String appid, ContentValues contentValues) {
        boolean firstDataStored = false;
        for (DBCategory category : DBTables.getCategoriesForTable("tb_servicediscovery")) {
            lock.lock();
            DbConnection db = openConnection(category);
            try {
                if (db.open(context, true)) {
                    long rows = db.update("tb_servicediscovery",
                            contentValues, "appid= ?", new String[]{appid});
                    if (rows <= 0) {
                        // The appid column is added only for the insert path. Once added, it stays
                        // in contentValues for the remaining categories, where an update rewrites
                        // it with the same value.
                        contentValues.put("appid", appid);
                        rows = db.insert("tb_servicediscovery", contentValues);
                    }
                    if (rows > 0) {
                        firstDataStored = true;
                    }
                }
            } catch (Exception ex) {
                LogManager.error(TAG, "Exception in storeToCoreDatabase : " + ex.getMessage());
            } finally {
                // Release and unlock run even when update or insert throws, so neither the next
                // category nor other threads are left blocked.
                db.release();
                lock.unlock();
            }
        }
        return firstDataStored;
    }

    public StringListCache getDbHelper() {
        return StringListCache.getInstance();
    }

    public DbConnection openConnection(DBCategory category) {
        return CspDBFactory.getInstance().getDatabase(category);
    }

    /**
     * loads the data from database, checks whether the data is from cache
     * or directly fetched from the DB and parses it into SdResponse object.
     */
    public SdResponse loadFromDatabase(String appId) {
        // Returns null when no row exists, when the row does not have exactly four values, when
        // sdjson fails to parse, or when the database cannot be opened.
        SdResponse serviceDiscovery = null;
        boolean isFromDatabase = false;
        DbConnection db = openConnection(DBTables.getPrimaryCategory("tb_servicediscovery"));

        String query = "SELECT sdjson, ttl, routing_params,etag FROM tb_servicediscovery WHERE appid=?";

        //Loading the response list from cache if it exists.
        ArrayList<String> rows = getDbHelper().getList("tb_servicediscovery", appId);

        //If the SdResponse list is empty or not being fetched from cache
        //it enters the try block to fetch from the database.
        if (rows == null || rows.size() == 0) {
            try {
                if (db.open(context, true)) {
                    // The four-element check below relies on queryStrings returning the four
                    // selected columns in SELECT order.
                    rows = db.queryStrings(query, new String[]{appId});
                    isFromDatabase = true;
                } else {
                    LogManager.error(TAG, "Unable to open database");
                    return serviceDiscovery;
                }
            } catch (Exception ex) {
                LogManager.error(TAG, "Exception in get : " + ex.getMessage());
            } finally {
                db.release();
            }
        }

        //if the SdResponse exists in database and is fetched from there,
        //save it to cache
        if (rows != null && rows.size() == 4) {
            // Only rows read from the database are written to the cache, because rows that came
            // from the cache are already there.
            if (isFromDatabase) {
                dbHelper.putList("tb_servicediscovery", appId, rows);
            }
            //Extracting the response from cache/database.
            String sdjson = rows.get(0);
            String ttl = rows.get(1);
            // The routing_params column holds JSON. It is turned back into a map and kept as the
            // response headers, and the client compares these headers with the caller's routing
            // params.
            String headers = rows.get(2);
            String tag = rows.get(3);

            // If sdjson fails to parse, the result is null even though the row exists.
            serviceDiscovery = createResponse();
            //Parsing from the SdResponse object from string.
            if (serviceDiscovery.load(sdjson)) {
                serviceDiscovery.setTtl(ttl);
                serviceDiscovery.setHeaders(DataUtils2.jsonStringToMap(headers));
                serviceDiscovery.setEtag(tag);
            } else
                serviceDiscovery = null;
        }
        return serviceDiscovery;
    }

    /**
     * Store the service discovery json response in DataBase
     */
    public boolean saveResponse(String appId, String sdjson, String ttl, String routingParams,
                                String tag) {
        // Returns true only when the database write succeeded. The cache is updated only in that
        // case, so this method does not cache a record the database rejected.
        boolean retVal = false;
        ContentValues contentValues = createContentValues();
        contentValues.put("sdjson", sdjson);
        contentValues.put("ttl", ttl);
        contentValues.put("routing_params", routingParams);
        contentValues.put("etag", tag);
        boolean firstDataStored = storeToDatabase(appId, contentValues);
        //Adding the current SDresponse to cache.
        if (firstDataStored) {
            // The order must match the SELECT column order in loadFromDatabase, which reads
            // entries by index.
            ArrayList<String> sdResponse = new ArrayList<>();
            sdResponse.add(sdjson);
            sdResponse.add(ttl);
            sdResponse.add(routingParams);
            sdResponse.add(tag);
            dbHelper.putList("tb_servicediscovery", appId, sdResponse);
            retVal = true;
        }
        return retVal;
    }

    public SdResponse createResponse() {
        return new SdResponse();
    }

    public ContentValues createContentValues() {
        return new ContentValues();
    }
}
