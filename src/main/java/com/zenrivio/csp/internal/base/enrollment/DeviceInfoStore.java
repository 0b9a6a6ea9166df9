/*
 * Persists a single enrollment record in tb_deviceinfo and mirrors it in a StringListCache entry
 * keyed by the table and the deviceid column. Reads check the cache first and fall back to the
 * database. A successful write replaces the table's rows, refreshes the cache and pushes the
 * device id into SdkVersionPrefs through notifyChanged. Cache and database both hold the record as
 * five strings in the order deviceid, tempid, ttl, lastEnrollmentTime, enrollstatus, and that
 * order must match across the query, the cached list and the parsing in loadEnrollment.
 */
package com.zenrivio.csp.internal.base.enrollment;

import android.content.ContentValues;
import android.content.Context;

import com.zenrivio.csp.internal.base.database.CspDBFactory;
import com.zenrivio.csp.internal.base.database.DBCategory;
import com.zenrivio.csp.internal.base.database.DBTables;
import com.zenrivio.csp.internal.base.database.DbConnection;
import com.zenrivio.csp.internal.base.database.StringListCache;
import com.zenrivio.csp.internal.base.device.SdkVersionPrefs;
import com.zenrivio.csp.internal.base.logging.LogManager;

import java.util.ArrayList;

public class DeviceInfoStore {
    private static final String logTag = DeviceInfoStore.class.getSimpleName();
    private Context context;
    /**
     * Holds the cached copy of the record; despite the name, it is the list cache, not the SQL
     * connection.
     */
    private StringListCache database ;

    public DeviceInfoStore(Context context){
        this.context = context;
        database = StringListCache.getInstance();
    }

    public DbConnection getDatabase(DBCategory areaType){
        return CspDBFactory.getInstance().getDatabase(areaType);
    }
    /**
     * Returns null when there is no record, when the values are not exactly five, or when the
     * database cannot be opened. Example: a cached list of d1, n1, 5000, 4000, s gives a token
     * with client id d1, nonce n1 and ttl 5000, a last enroll time of 4000 and status s.
     */
    public EnrollmentInfo loadEnrollment() {
        ArrayList<String> data = null;
        EnrollmentInfo ci = null;
        DbConnection dc = getDatabase(DBTables.getPrimaryCategory("tb_deviceinfo"));
        data = database.getList("tb_deviceinfo","deviceid");
        // Set only on the database path, so only values read from the table are written back to
        // the cache.
        boolean loadedFromDb = false;
        if (data == null || data.size() == 0) {
            // Not in cache, retrieve from database
            try {
                if(dc.open(context, true)) {
                    data = dc.queryStrings("SELECT deviceid, tempid, ttl,lastEnrollmentTime,enrollstatus FROM tb_deviceinfo", null);
                    loadedFromDb = true;
                } else {
                    LogManager.error(logTag, "Unable to open database");
                    // Returns null here; the finally block still releases the connection.
                    return ci;
                }
            } catch(Exception e) {
                LogManager.error(logTag, "Exception in get : " + e.getMessage());
            }
            finally {
                dc.release();
            }
        }

        // Any count other than five, including an empty result, leaves ci null and skips caching.
        if (data != null && data.size() == 5) {
            if (loadedFromDb) {
                // Put the values read from the database into the cache
                database.putList("tb_deviceinfo", "deviceid", data);
            }
            ci = new EnrollmentInfo();
            EnrollmentToken token = new EnrollmentToken();
            token.setClientId(data.get(0));
            token.setNonce(data.get(1));
            // Both stores keep ttl and the last enroll time as text, so they are parsed back to
            // long here.
            token.setTtl(Long.valueOf(data.get(2)));
            ci.setToken(token);
            ci.setLastEnrollTime(Long.valueOf(data.get(3)));
            ci.setStatus(data.get(4));
        }
        return ci;
    }

    public void notifyChanged(String deviceId) {
        SdkVersionPrefs.setDeviceId(context,deviceId);
    }

    /**
     * Returns true only when the insert added a row. A null record returns false before the
     * connection is opened, and the finally still releases the connection fetched above.
     */
    public boolean storeEnrollment(EnrollmentInfo ci) {
        boolean result = false;
        DbConnection dc = getDatabase(DBTables.getPrimaryCategory("tb_deviceinfo"));
        try {
            if (ci == null) {
                LogManager.error(logTag,"cspEnroll info was null in store method");
                return result;
            }

            if(dc.open(context, true)) {
                // Remove existing enrollment info, if any
                if (dc.delete("tb_deviceinfo", null, null) >= 0) {
                    EnrollmentToken token = ci.getToken();
                    ContentValues fieldValues = newValues();
                    fieldValues.put("deviceid",token.getClientId());
                    fieldValues.put("tempid", token.getNonce());
                    fieldValues.put("ttl",token.getTtlAsString());
                    fieldValues.put("lastEnrollmentTime", String.valueOf(ci.getLastEnrollTime()));
                    fieldValues.put("enrollstatus", ci.getStatus());
                    result = (dc.insert("tb_deviceinfo", fieldValues) > 0);

                    // Cache and device id are refreshed only after a successful insert, so a
                    // failed write leaves the previously cached record in place.
                    if (result) {
                        // Update the cache with the new values
                        ArrayList<String> data = new ArrayList<>();
                        data.add(ci.getToken().getClientId());
                        data.add(ci.getToken().getNonce());
                        // String.valueOf of the ttl gives the same text as getTtlAsString, which
                        // wrote the row.
                        data.add(String.valueOf(ci.getToken().getTtl()));
                        data.add(String.valueOf(ci.getLastEnrollTime()));
                        data.add(ci.getStatus());
                        database.putList("tb_deviceinfo", "deviceid", data);
                        notifyChanged(ci.getToken().getClientId());
                    }
                }
            } else {
                LogManager.error(logTag, "Unable to open CspDatabase");
            }
        } catch (Exception e) {
            LogManager.error(logTag, "Exception in Store : " + e.getMessage());
        } finally {
            dc.release();
        }
        return result;
    }
    public ContentValues newValues() {
        return new ContentValues();
    }
}
