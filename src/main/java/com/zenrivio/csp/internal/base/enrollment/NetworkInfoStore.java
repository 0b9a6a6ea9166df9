/*
 * Records each network seen in tb_networkinfo, keyed by the CSV string from NetworkInfo2.toCsv,
 * and loads the networks back into a map keyed by that id. storeNetwork refreshes the timestamp of
 * a known network or inserts a new row, under a class-wide fair lock that all instances share.
 * Both methods fetch a connection for the table's primary category, open it and release it in
 * finally.
 */
package com.zenrivio.csp.internal.base.enrollment;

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
import java.util.concurrent.locks.ReentrantLock;

public class NetworkInfoStore {
    private static final String logTag = NetworkInfoStore.class.getSimpleName();
    private Context context;
    private static final ReentrantLock lock = new ReentrantLock(true);
    public NetworkInfoStore(Context context){
        this.context = context;
    }

    public DbConnection getDatabase(DBCategory areaType){
        return CspDBFactory.getInstance().getDatabase(areaType);
    }
    /**
     * Returns null when the connection does not open, an empty map when there are no rows, and the
     * rows read so far when an exception is logged. Rebuilt objects get their MACs, SSID and type,
     * but not their network id, label or tag; the id serves only as the map key.
     */
    public HashMap<String, NetworkInfo2> loadNetworks() {
        HashMap<String, NetworkInfo2> map = new HashMap<String, NetworkInfo2>();
        DbConnection dc = getDatabase(DBTables.getPrimaryCategory("tb_networkinfo"));
        Cursor cur = null ;
        try {
            if (dc.open(context, true)) {
                cur = dc.query("SELECT networkid,gatewaymac,routermac,ssid,type from tb_networkinfo", null);
                if (cur.moveToFirst()) {
                    do {
                        String networkid = cur.getString(0);
                        NetworkInfo2 nwi = new NetworkInfo2();
                        nwi.setGatewayMac(cur.getString(1));
                        nwi.setRouterMac(cur.getString(2));
                        nwi.setSsid(cur.getString(3));
                        // The type column holds the enum's value string, which typeOf turns back
                        // into the enum; unrecognized text becomes UNKNOWN.
                        nwi.setType(NetworkInfo2.typeOf(cur.getString(4)));
                        map.put(networkid, nwi);
                    } while (cur.moveToNext());
                }
            } else {
                map = null;
            }
        } catch (Exception e) {
            LogManager.error(logTag, "Exception in get : " + e.getMessage());
        } finally {
            if (null != cur && !cur.isClosed()){
                cur.close();
            }
            dc.release();
        }
        return map;
    }

    /**
     * Returns true when an existing row was updated or a new one was inserted.
     */
    public boolean storeNetwork(NetworkInfo2 network) {
        boolean result = false;
        // Held across the update and the insert, so two callers storing the same network cannot
        // both find no row and both insert.
        lock.lock();
        DbConnection dc = getDatabase(DBTables.getPrimaryCategory("tb_networkinfo"));
        try {
            if (dc.open(context, true)) {
                ContentValues fieldValues = newValues();

                // The current time in Unix seconds goes into the lastEnrollmentTime column as
                // text; for a known network this is the only column changed.
                fieldValues.put("lastEnrollmentTime", String.valueOf(DeviceUtils.getUnixTimeSeconds()));

                String keyColumnsCsv = network.toCsv();
                // The update matches on the full CSV key, so any change in gateway MAC, router MAC
                // or SSID counts as a new network.
                result =  (dc.update("tb_networkinfo", fieldValues,"networkid = ?", new String[]{keyColumnsCsv}) > 0) ;

                 // No row matched, so the same values object gains the key and descriptive columns
                 // and the inserted row also carries the timestamp.
                 if (!result) {
                    // Add new network
                    fieldValues.put("networkid",keyColumnsCsv);
                    fieldValues.put("gatewaymac", network.getGatewayMac());
                    fieldValues.put("routermac", network.getRouterMac());
                    fieldValues.put("ssid", network.getSsid());
                    fieldValues.put("type", network.getType().getValueString());
                    result = (dc.insert("tb_networkinfo", fieldValues) > 0);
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

    public  ContentValues newValues(){
        return new ContentValues();
    }
}
