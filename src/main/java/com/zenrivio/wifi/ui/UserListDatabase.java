/*
 * Stores saved Wi-Fi network records in the SQLite table named_list. Each public method locks on
 * the helper, opens the database, and closes it again before returning. Errors are logged or
 * ignored, so callers see null, an empty list, or no change at all. Record fields map to
 * differently named columns: firstSeenTime to connect_id, lastSeenTime to connect_time, riskCount
 * to user_action, and timestamp to user_action_time. A trigger trims the table back toward the 100
 * rows with the newest user_action_time.
 */
package com.zenrivio.wifi.ui;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.android.wifi.result.WifiRisk;
import com.zenrivio.wifi.util.WifiNetworkRecord;
import com.zenrivio.wsstorage.StateManager;

import java.util.ArrayList;
import java.util.List;

public class UserListDatabase {

	/**
	 * Readers look up each column by name with getColumnIndex, so reordering this array does not
	 * change how fields are filled.
	 */
	private static final String[] COLUMNS = { "ssid",
			"bssid", "connect_id", "connect_time",
			"threat_type", "user_action", "user_action_time"  };

	/**
	 * Also serves as the lock for every read and write, so only one operation at a time opens and
	 * closes the shared database.
	 */
	private final DatabaseHelper helper;
	private Context context;
	private final StateManager storage;

	public UserListDatabase(Context context) {
		this.context = context.getApplicationContext();
		this.helper = new DatabaseHelper(context);
		storage = StateManager.getInstance(context);
	}

	/**
	 * The schema is at version 1. Any version change goes through onUpgrade, which drops every
	 * stored row.
	 */
	private class DatabaseHelper extends SQLiteOpenHelper {
		public DatabaseHelper(Context context) {
			super(context, "wifi_saved_list.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
	    
			db.execSQL("CREATE TABLE named_list (ssid TEXT ,"
		            + "bssid TEXT,"
		            + "connect_id INTEGER,"
		            + "connect_time TEXT,"
		            + "threat_type INTEGER,"
		            + "user_action INTEGER,"
		            + "user_action_time INTEGER"		             
		            + ")");
			
	    // Runs after an insert that leaves more than 100 rows. It deletes rows whose
	    // user_action_time is not among the 100 largest values. Rows tied with a kept value
	    // survive because NOT IN compares values, so the count can stay above 100. With 101
	    // distinct times, only the oldest row is removed.
	    String sql = "CREATE TRIGGER IF NOT EXISTS mfe_tg_named_list AFTER "+
	        " INSERT ON named_list WHEN "+
	        " (SELECT COUNT(*) FROM named_list) > 100" +
	        " BEGIN "+
	        " DELETE FROM named_list WHERE user_action_time NOT IN "+
	        " (SELECT user_action_time FROM named_list ORDER BY user_action_time DESC LIMIT 100); END;";
	    
	    db.execSQL(sql);
	    
	    
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
       
			 // Dropping the table discards all saved entries, so the table and trigger below must
			 // match onCreate exactly.
			 db.execSQL("DROP TABLE IF EXISTS named_list");
       
       db.execSQL("CREATE TABLE named_list (ssid TEXT ,"
           + "bssid TEXT,"
           + "connect_id INTEGER,"
           + "connect_time TEXT,"
           + "threat_type INTEGER,"
           + "user_action INTEGER,"
           + "user_action_time INTEGER"                     
           + ")");
     
       String sql = "CREATE TRIGGER IF NOT EXISTS mfe_tg_named_list AFTER "+
           " INSERT ON named_list WHEN "+
           " (SELECT COUNT(*) FROM named_list) > 100" +
           " BEGIN "+
           " DELETE FROM named_list WHERE user_action_time NOT IN "+
           " (SELECT user_action_time FROM named_list ORDER BY user_action_time DESC LIMIT 100); END;";
      
       db.execSQL(sql);
      
       
		}
	}

	/**
	 * Returns the first matching row, or null. A null type throws inside the try when getValue is
	 * called, is logged, and also yields null.
	 */
	public WifiNetworkRecord getEntry(String ssid, WifiRisk.RiskType type) {
		WifiNetworkRecord record = null;

		SQLiteDatabase db = null;
		synchronized (helper) {
			Cursor cur = null;
			try {
    			db = helper.getReadableDatabase();
    
    			String[] selectionArgs = { ssid,
					         String.valueOf(type.getValue())
				};
    
    			cur = db.query("named_list", 
					COLUMNS,
    			        "ssid =? AND threat_type=?", selectionArgs, null,
    					null, null, null);
    
    			if (cur != null && cur.moveToFirst()) {
					record = new WifiNetworkRecord();
					record.ssid = 		cur.getString(cur.getColumnIndex("ssid"));
					record.bssid = 		cur.getString(cur.getColumnIndex("bssid"));
					record.lastSeenTime = 	cur.getLong(cur.getColumnIndex("connect_time"));
					record.firstSeenTime =	cur.getLong(cur.getColumnIndex("connect_id"));
					record.riskType = 	WifiRisk.RiskType.fromValue(cur.getInt(cur.getColumnIndex("threat_type")));
					record.riskCount = 	cur.getInt(cur.getColumnIndex("user_action"));
					record.timestamp = 	cur.getLong(cur.getColumnIndex("user_action_time"));
				}
			} catch (Exception ex) {
				if (Log2.isLoggable("UserListDataBase", Log.DEBUG)) {
				    Log2.debug("UserListDataBase", "exception happened!", ex);
				}
			} finally {
    			if (db != null) {
    				db.close();
    			}
				if (cur != null) {
					cur.close();
				}
			}
		}
		return record;
	}

	/**
	 * Rows come back in no set order, which is why SavedListManager sorts them. An error partway
	 * through returns the rows read so far, and an error before any row is read gives an empty
	 * list.
	 */
	public List<WifiNetworkRecord> getAllEntries() {
		List<WifiNetworkRecord> list = new ArrayList<WifiNetworkRecord>();

		SQLiteDatabase db = null;
		synchronized (helper) {
			Cursor cur = null;
			try {
				db = helper.getReadableDatabase();
	
				cur = db.query("named_list", 
	        	    COLUMNS,
					null, null, null, null, null, null);
												
				if (cur != null) {
					while(cur.moveToNext()) {
						WifiNetworkRecord record = new WifiNetworkRecord();
						record.ssid = 		cur.getString(cur.getColumnIndex("ssid"));
						record.bssid = 		cur.getString(cur.getColumnIndex("bssid"));
						record.lastSeenTime = 	cur.getLong(cur.getColumnIndex("connect_time"));
						record.firstSeenTime =	cur.getLong(cur.getColumnIndex("connect_id"));
						record.riskType = 	WifiRisk.RiskType.fromValue(cur.getInt(cur.getColumnIndex("threat_type")));
						record.riskCount = 	cur.getInt(cur.getColumnIndex("user_action"));
						record.timestamp = 	cur.getLong(cur.getColumnIndex("user_action_time"));
						
						list.add(record);
					}
					
				}
			} catch (Exception ex) {
				if (Log2.isLoggable("UserListDataBase", Log.DEBUG)) {
				    Log2.debug("UserListDataBase", "exception happened!", ex);
				}
			} finally {
				if (db != null) {
					db.close();
				}
				if (cur != null) {
					cur.close();
				}
			}
		}

		return list;
	}
	
    /**
     * The delete and insert share one transaction, so an ssid keeps at most one row, holding the
     * latest risk type. A null riskType throws before setTransactionSuccessful, and the earlier
     * delete is rolled back.
     */
    public void saveEntry(WifiNetworkRecord record) {
        SQLiteDatabase db = null;

        synchronized (helper) {
            try {
                db = helper.getWritableDatabase();
                db.beginTransaction();

                db.delete("named_list", "ssid =? ", new String[] {record.ssid});
                

                ContentValues content = new ContentValues();
                content.put("ssid", record.ssid);
                content.put("bssid", record.bssid);
                content.put("connect_id", record.firstSeenTime);
                content.put("connect_time", record.lastSeenTime);
                content.put("threat_type", record.riskType.getValue());
                content.put("user_action", record.riskCount);
                content.put("user_action_time", record.timestamp);
                
                db.insertWithOnConflict("named_list", null, content, SQLiteDatabase.CONFLICT_REPLACE);
              
                db.setTransactionSuccessful();
            }
            catch (Exception ex) {
                if (Log2.isLoggable("UserListDataBase", Log.DEBUG)) {
                    Log2.debug("UserListDataBase", "exception happened!", ex);
                }
            }
            finally {
                // Ending the transaction without it being marked successful rolls back every
                // change made in it.
                if (db != null) {
                    db.endTransaction();
                    db.close();
                }
            }
        }
    }
	
	/**
	 * Removes the rows for this ssid across all threat types. Exceptions are swallowed, so a
	 * failed delete is invisible to the caller.
	 */
	public void deleteEntry(String ssid) {
        SQLiteDatabase db = null;

        synchronized (helper) {
            try {
                db = helper.getWritableDatabase();

                db.delete("named_list", "ssid =? ", new String[] {ssid});
            }
            catch (Exception ex) {
                // failures are ignored
            } finally {
                if (db != null) {
                    db.close();
                }
            }
        }		
	}
}
