/*
 * Persists incoming event packets to the tb_cspeventcache table and reads them and registered
 * event contexts from tb_cspeventcontext back out. Each database method fetches a DbConnection
 * from CspDBFactory, opens it, does its work and releases it in a finally block, closing any
 * cursor first. Identities are lowercased before they are stored or compared. Rows written by
 * storeEvent come back from getAllPackets keyed by their rowid, and those keys are the ids
 * deleteEvents expects.
 */
package com.zenrivio.csp.internal.base.eventcache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.zenrivio.csp.internal.base.database.CspDBFactory;
import com.zenrivio.csp.internal.base.database.DBCategory;
import com.zenrivio.csp.internal.base.database.DBTables;
import com.zenrivio.csp.internal.base.database.DbConnection;
import com.zenrivio.csp.internal.base.logging.LogManager;

import java.util.ArrayList;
import java.util.HashMap;

public class EventStore {
    private static final String TAG = EventStore.class.getSimpleName();
    /**
     * Passed to DbConnection.open on every call; the store keeps no open connection between calls.
     */
    private Context context;
    
    public EventStore(Context context) {
        this.context = context;
    }
    
    /**
     * Joins the four identity fields with underscores, e.g. ppAppId "a", eventId "e1", category
     * "c", eventAppId "b" gives "a_e1_c_b"; returns null if the identity or any field is null, but
     * accepts empty strings and does not lowercase.
     */
    public static String identityKey(EventIdentity identity) {
        if (identity != null 
                && identity.getPpAppId() != null 
                && identity.getEventId() != null 
                && identity.getCategory() != null 
                && identity.getEventAppId() != null) {
            return identity.getPpAppId() 
                    + "_" + identity.getEventId() 
                    + "_" + identity.getCategory() 
                    + "_" + identity.getEventAppId();
        } else {
            return null;
        }
    }
    
    /**
     * Lowercases each non-null field in place, so it changes the caller's object rather than a
     * copy.
     */
    private void normalizeIdentity(EventIdentity identity) {
        if (identity != null) {

            if (identity.getPpAppId() != null) {
                identity.setPpAppId(identity.getPpAppId().toLowerCase());
            }
            if (identity.getEventId() != null) {
                identity.setEventId(identity.getEventId().toLowerCase());
            }
            if (identity.getCategory() != null) {
                identity.setCategory(identity.getCategory().toLowerCase());
            }
            if (identity.getEventAppId() != null) {
                identity.setEventAppId(identity.getEventAppId().toLowerCase());
            }
        }
    }
    
    public DbConnection getDatabase(DBCategory category) {
        return CspDBFactory.getInstance().getDatabase(category);
    }

    /**
     * Returns null when the database cannot be opened or a read fails, and an empty list when the
     * table has no rows.
     */
    public ArrayList<EventRegistration> getAllContexts() {
        LogManager.info(TAG, "getting all contexts");
        // The table name is passed to DBTables.getPrimaryCategory to pick which database
        // connection serves it.
        DbConnection db = getDatabase(DBTables.getPrimaryCategory("tb_cspeventcontext"));
        Cursor c = null;
        ArrayList<EventRegistration> list = null;
        try {
            if (db.open(context, true)) {
                c = db.query("select appid,eventid,category,eventappid,registrationdata,passthrudata from tb_cspeventcontext", (String[]) null);
                list = new ArrayList<EventRegistration>();
                if (c.moveToFirst()) {
                    do {
                        EventIdentity id = new EventIdentity();
                        id.setPpAppId(c.getString(0));
                        id.setEventId(c.getString(1));
                        id.setCategory(c.getString(2));
                        id.setEventAppId(c.getString(3));
                        
                        EventParam param = new EventParam();
                        // The registrationdata column becomes the param key and passthrudata its
                        // value.
                        param.setKey(c.getString(4));
                        param.setValue(c.getString(5));
                        
                        EventRegistration reg = new EventRegistration();
                        reg.setParam(param);
                        reg.setIdentity(id);
                        list.add(reg);
                    } while (c.moveToNext());
                }
            }
        } catch (Exception e) {
            LogManager.error(TAG, "Exception in getAppRegistration : " + e.getMessage());
            list = null;
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
            db.release();
        }
        return list;
    }

    /**
     * Compares eventId and category case-insensitively, each required to be non-null in the
     * request; a null or empty eventAppId in the request matches any registered one, and ppAppId
     * is not compared. Both arguments are lowercased in place first. Example: registered (e1, c,
     * b) and requested (E1, C, "") match.
     */
    public boolean identitiesMatch(EventIdentity registered, EventIdentity requested) {
        boolean match = false;
        if (registered != null && requested != null) {
            normalizeIdentity(registered);
            normalizeIdentity(requested);

            if (requested.getEventId() != null
                    && requested.getEventId().equalsIgnoreCase(registered.getEventId())) {
                if (requested.getCategory() != null
                        && requested.getCategory().equalsIgnoreCase(registered.getCategory())) {

                    // we have a requested eventAppID, compare
                    if (requested.getEventAppId() == null || requested.getEventAppId().isEmpty()
                            || requested.getEventAppId().equalsIgnoreCase(registered.getEventAppId())) {
                        match = true;
                    } else {
                        LogManager.info(TAG, "eventappid id mismatch registerd" + registered.getEventAppId() + " packet:" + requested.getEventAppId());
                    }
                } else {
                    LogManager.info(TAG, "category id mismatch registerd" + registered.getCategory() + " packet:" + requested.getCategory());
                }
            } else {
                LogManager.info(TAG, "event id mismatch registerd" + registered.getEventId() + " packet:" + requested.getEventId());
            }
        }
        return match;
    }

    /**
     * Returns true only when the insert yields a positive row id; a packet with a missing or empty
     * eventId or category is dropped without a log entry and returns false.
     */
    public boolean storeEvent(EventPacket packet) {
        boolean stored = false;
        LogManager.info(TAG, "storing the event");
        DbConnection db = getDatabase(DBTables.getPrimaryCategory("tb_cspeventcache"));
        try {
            if (db.open(context, true)) {
                if (packet != null 
                        && packet.getIdentity() != null 
                        && packet.getIdentity().getEventId() != null 
                        && !packet.getIdentity().getEventId().isEmpty() 
                        && packet.getIdentity().getCategory() != null 
                        && !packet.getIdentity().getCategory().isEmpty()) {
                    // A non-empty ppAppId must equal eventAppId ignoring case, since only
                    // eventAppId is written to the appid column; e.g. ppAppId "Foo" with
                    // eventAppId "foo" is stored as "foo", while "Foo" with "bar" is logged and
                    // rejected. A null or empty ppAppId skips this check.
                    if (packet.getIdentity().getPpAppId() != null 
                            && !packet.getIdentity().getPpAppId().isEmpty() 
                            && !packet.getIdentity().getPpAppId().equalsIgnoreCase(packet.getIdentity().getEventAppId())) {
                        LogManager.error(TAG, "packet eventappid=" + packet.getIdentity().getEventAppId() + "not matching with ppAppid=" + packet.getIdentity().getPpAppId());
                    } else {
                        // Lowercasing mutates the caller's packet identity before its values are
                        // copied.
                        normalizeIdentity(packet.getIdentity());
                        ContentValues values = createContentValues();
                        values.put("appid", packet.getIdentity().getEventAppId());
                        values.put("eventid", packet.getIdentity().getEventId());
                        values.put("category", packet.getIdentity().getCategory());
                        values.put("eventdata", packet.getData());
                        // The intent filter is kept in the version column, and getAllPackets reads
                        // it back from there.
                        values.put("version", packet.getIntentFilter());
                        long row_id = db.insert("tb_cspeventcache", values);
                        if (row_id > 0) {
                            stored = true;
                        }
                    }
                }  
            } else {
                LogManager.error(TAG, "Failed to open database while storing event");
            }
        } catch (Exception e) {
            LogManager.error(TAG, "Exception in storeEvent : " + e.getMessage());
            stored = false;
        } finally {
        	db.release();
        }
        return stored;
    }
    
    /**
     * Deletes one row per id, matching on rowid as returned by getAllPackets. Returns true for an
     * empty list; returns false for a null list, an unopened database or any exception, and an
     * exception stops the loop so later ids are not attempted.
     */
    public boolean deleteEvents(ArrayList<String> packetID) {
        boolean deleted = true;
        DbConnection db = getDatabase(DBTables.getPrimaryCategory("tb_cspeventcache"));
        try {
            if (db.open(context, true)) {
                if (packetID == null) {
                    deleted = false;
                } else {
                    for (String id : packetID) {
                        // quotes are doubled so the id cannot leave the SQL string literal
                        db.execSql(String.format("delete from tb_cspeventcache where rowid='%s'", id == null ? null : id.replace("'", "''")), null);
                    }
                }
            } else {
                deleted = false;
            }
        } catch (Exception e) {
            LogManager.error(TAG, "Exception in delete : " + e.getMessage());
            deleted = false;
        } finally {
        	db.release();
        }
        return deleted;
    }

    /**
     * Returns a map from rowid string to packet, empty when the table has no rows and null when
     * the database cannot be opened or a read fails.
     */
    public HashMap<String, EventPacket> getAllPackets() {
        LogManager.info(TAG, "getting all contexts");
        DbConnection db = getDatabase(DBTables.getPrimaryCategory("tb_cspeventcache"));
        Cursor c = null;
        HashMap<String, EventPacket> map = null;
        try {
            if (db.open(context, true)) {
                c = db.query("select rowid,appid,eventid,category,eventdata,version from tb_cspeventcache", (String[]) null);
                map = new HashMap<String, EventPacket>();
                if (c.moveToFirst()) {
                    do {
                        String rowID = c.getString(0);

                        EventPacket packet = new EventPacket();
                        EventIdentity id = new EventIdentity();
                        id.setEventAppId(c.getString(1));
                        // Only the event app id is stored, so ppAppId is rebuilt from it;
                        // storeEvent rejects packets whose non-empty ppAppId differs from it.
                        id.setPpAppId(id.getEventAppId());
                        id.setEventId(c.getString(2));
                        id.setCategory(c.getString(3));
                        packet.setIdentity(id);
                        packet.setData(c.getString(4));
                        packet.setIntentFilter(c.getString(5));
                        map.put(rowID, packet);
                    } while (c.moveToNext());
                }
            }
        } catch (Exception e) {
            LogManager.error(TAG, "Exception in getAppRegistration : " + e.getMessage());
            map = null;
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
            db.release();
        }
        return map;
    }
    
    /**
     * Requires all four fields to be non-null and non-empty, a stricter test than identityKey,
     * which allows empty strings; failures are logged.
     */
    public boolean isValidIdentity(EventIdentity identity) {
        if (identity != null 
                && identity.getPpAppId() != null && !identity.getPpAppId().isEmpty()
                && identity.getCategory() != null && !identity.getCategory().isEmpty()
                && identity.getEventId() != null && !identity.getEventId().isEmpty()
                && identity.getEventAppId() != null && !identity.getEventAppId().isEmpty()) {
            return true;
        } else {
        	LogManager.error(TAG, "Not Valid Identity");
            return false;
        }
    }
    
    /**
     * storeEvent obtains its ContentValues through this method rather than constructing them
     * inline.
     */
    public ContentValues createContentValues() {
        return new ContentValues();
    }
}
