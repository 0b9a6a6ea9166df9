/*
 * Stores wifi access point data, connection records and threat events in a local SQLite database
 * behind a single shared instance. DatabaseHelper creates the three tables, their indexes and
 * pruning triggers on first open, and drops and rebuilds them all when the schema version rises.
 * Most public methods wrap their SQL in a DbOperation handed to execute, which opens a writable
 * database, runs the operation, closes the cursors it returns and then closes the database;
 * queryApModel performs the same steps inline under the same lock. Access point models are stored
 * as one JSON string per column and parsed back into model objects on read.
 */
package com.zenrivio.android.wifi.report.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.android.wifi.report.model.AccessPointInfo;
import com.zenrivio.android.wifi.report.model.ConnectionModel;
import com.zenrivio.android.wifi.report.model.FullApDataModel;
import com.zenrivio.android.wifi.report.model.LocationModel;
import com.zenrivio.android.wifi.report.model.NetworkInfoModel;
import com.zenrivio.android.wifi.report.model.ThreatEventModel;
import com.zenrivio.android.wifi.report.model.WebInfoModel;
import com.zenrivio.android.wifi.report.utils.DataUtils;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Sqlite cache for storing wifi information.
 * 
 */
public class WifiDataCache {

	private static final String TAG = "WiFiDataCache";

	/**
	 * Created lazily by getInstance and stays null until the first call.
	 */
	private static WifiDataCache instance = null;
	/**
	 * Set once by openDatabase in the constructor; every read and write gets its database from
	 * this helper.
	 */
	private DatabaseHelper dbHelper;

	/**
	 * A unit of work that execute runs on an open writable database; the closeables it returns,
	 * such as cursors, are closed by execute, and returning null means there is nothing to close.
	 */
	private interface DbOperation {

		Collection<Closeable> run(final SQLiteDatabase db);
	}

	/**
	 * Opens the database at schema version 1, passing the application context of the given context
	 * to SQLiteOpenHelper.
	 */
	public static class DatabaseHelper extends SQLiteOpenHelper {

		public DatabaseHelper(Context context, String dbName) {
			super(context.getApplicationContext(), dbName, null, 1);
		}

		private void createTables(final SQLiteDatabase db) {
			// bssid is indexed but not unique, so more than one row can share a bssid;
			// queryApModel uses the first one the cursor returns, and times starts at 1 for
			// incrementApTimes.
			db.execSQL("CREATE TABLE IF NOT EXISTS cached_ap"
					+ "(_id INTEGER PRIMARY KEY autoincrement,"
					+ "bssid TEXT, "
					+ "configuration TEXT,"
					+ "location TEXT, "
					+ "web_info TEXT, "
					+ "network TEXT, "
					+ "nearby TEXT, "
					+ "first_time_connect INTEGER DEFAULT "
					+ "CURRENT_TIMESTAMP,times INTEGER DEFAULT 1,"
					+ "lastupdated INTEGER DEFAULT CURRENT_TIMESTAMP"
					+ ");");

			// The UNIQUE (connection_id, bssid) ON CONFLICT REPLACE clause makes an insert of an
			// existing pair delete the old row and write a new one, so any column the insert
			// omits, such as stay_time, status and lastupdated, falls back to its default.
			db.execSQL("CREATE TABLE IF NOT EXISTS "
					+ "connection_Info(_id"
					+ " INTEGER PRIMARY KEY autoincrement,"
					+ "connection_id TEXT, "
					+ "bssid TEXT, "
					+ "connect_time INTEGER DEFAULT "
					+ "CURRENT_TIMESTAMP,"
					+ "connect_app TEXT, "
					+ "connect_app_ver TEXT, "
					+ "stay_time INTEGER DEFAULT 1, status INTEGER DEFAULT 0,lastupdated INTEGER DEFAULT CURRENT_TIMESTAMP"
					+ ",  UNIQUE (connection_id,bssid) ON CONFLICT REPLACE);");

			// user_action defaults to -1, the value clearThreats treats as unset, and the unique
			// connect_id keeps at most one threat per connection because a later insert replaces
			// the earlier row.
			db.execSQL("CREATE TABLE IF NOT EXISTS wifi_threats"
					+ "(_id INTEGER PRIMARY KEY autoincrement,"
					+ "connect_id INTEGER, "
					+ "event_time INTEGER DEFAULT "
					+ "CURRENT_TIMESTAMP,"
					+ "threat_type INTEGER, "
					+ "user_action INTEGER DEFAULT -1,"
					+ "threat_data TEXT, "
					+ "lastupdated INTEGER DEFAULT CURRENT_TIMESTAMP, UNIQUE ("
					+ "connect_id) ON CONFLICT REPLACE);");
		}

		/**
		 * Indexes bssid on cached_ap and connect_id on wifi_threats, the columns those tables are
		 * looked up by; SQLite already keeps an automatic index for the unique (connection_id,
		 * bssid) pair on connection_Info.
		 */
		private void createIndexes(final SQLiteDatabase db) {
			db.execSQL("CREATE INDEX IF NOT EXISTS "
					+ "idx_cached_ap ON "
					+ "cached_ap(bssid);");

			db.execSQL("CREATE INDEX IF NOT EXISTS "
					+ "idx_wifi_threats ON "
					+ "wifi_threats("
					+ "connect_id);");
		}

		/**
		 * Creates triggers that drop the 50 least recently updated rows of a
		 * table once it holds more than 500 rows.
		 */
		private void createTriggers(final SQLiteDatabase db) {
			// The check runs only on inserts whose new rowid is a multiple of 47, so a table can
			// grow past 500 rows between prunes; for example, inserting rowid 564 (12 × 47) when
			// the table then holds 510 rows deletes the 50 rows with the oldest lastupdated,
			// leaving 460.
			db.execSQL("CREATE TRIGGER IF NOT EXISTS "
					+ "mfe_tg_cached_ap AFTER  INSERT ON "
					+ "cached_ap WHEN (NEW.rowid % 47 = 0) AND "
					+ "(SELECT COUNT(*) FROM cached_ap"
					+ ") > 500"
					+ " BEGIN  DELETE FROM "
					+ "cached_ap WHERE "
					+ "_id"
					+ " IN  (SELECT "
					+ "_id"
					+ " FROM "
					+ "cached_ap"
					+ " ORDER BY "
					+ "lastupdated"
					+ " LIMIT "
					+ "50); END;");

			// Same rule on connection_Info; rows touched by updateConnectionStayTime get a fresh
			// lastupdated and so move to the back of the pruning order.
			db.execSQL("CREATE TRIGGER IF NOT EXISTS "
					+ "mfe_tg_connection_Info AFTER "
					+ " INSERT ON connection_Info"
					+ " WHEN (NEW.rowid % 47 = 0) AND " + "(SELECT COUNT(*) FROM "
					+ "connection_Info) > "
					+ "500"
					+ " BEGIN  DELETE FROM "
					+ "connection_Info WHERE "
					+ "_id"
					+ " IN  (SELECT "
					+ "_id"
					+ " FROM "
					+ "connection_Info"
					+ " ORDER BY "
					+ "lastupdated"
					+ " LIMIT "
					+ "50); END;");

			// Same rule on wifi_threats; no method here updates threat rows, so their lastupdated
			// is the time they were inserted.
			db.execSQL("CREATE TRIGGER IF NOT EXISTS "
					+ "mfe_tg_wifi_threats AFTER "
					+ " INSERT ON wifi_threats WHEN (NEW.rowid % 47 = 0) AND "
					+ "(SELECT COUNT(*) FROM wifi_threats"
					+ ") > 500"
					+ " BEGIN  DELETE FROM wifi_threats"
					+ " WHERE _id"
					+ " IN  (SELECT _id FROM "
					+ "wifi_threats ORDER BY "
					+ "lastupdated LIMIT "
					+ "50" 
					+ "); END;");
		}

		private void dropTables(final SQLiteDatabase db) {
			db.execSQL(CachedApTable.dropTableSql);
			db.execSQL(ConnectionInfoTable.dropTableSql);
			db.execSQL(WifiThreatsTable.dropTableSql);
		}

		private void dropTriggers(final SQLiteDatabase db) {
			db.execSQL(CachedApTable.dropTriggerSql);
			db.execSQL(ConnectionInfoTable.dropTriggerSql);
			db.execSQL(WifiThreatsTable.dropTriggerSql);
		}

		private void dropIndexes(final SQLiteDatabase db) {
            db.execSQL(CachedApTable.dropIndexSql);
            db.execSQL(WifiThreatsTable.dropIndexSql);
        }

		@Override
		public void onCreate(SQLiteDatabase db) {
			// The tables must exist before the indexes and triggers that refer to them can be
			// created.
			createTables(db);
			createIndexes(db);
			createTriggers(db);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Any higher version discards all cached data: indexes, triggers and tables are
			// dropped and rebuilt empty through onCreate. A failure partway through is only
			// logged, so the schema is left in whatever state the completed statements produced.
			if (newVersion > oldVersion) {
				try {
					dropIndexes(db);
					dropTriggers(db);
					dropTables(db);
					onCreate(db);
				} catch (Exception e) {
					Log2.debug(TAG, "upgrade DB", e);
				}
			}

		}

	}

	/**
	 * Private so that instances come only from getInstance.
	 */
	private WifiDataCache(Context context) {
		openDatabase(context);
	}

	/**
	 * Synchronized on the class, so concurrent first calls create one instance; only the context
	 * of the first call is used, and later contexts are ignored.
	 */
	public synchronized static WifiDataCache getInstance(Context context) {
		if (null == instance) {
			instance = new WifiDataCache(context);
		}
		return instance;
	}

	/**
	 * Synchronized on this instance, so operations never overlap each other or queryApModel. Any
	 * exception from opening or running is logged and swallowed, so callers get no failure signal
	 * and query methods return whatever they collected, often an empty list. Returned closeables
	 * are closed before the database; their close errors are ignored, and closing the database
	 * here means the next getWritableDatabase call reopens it.
	 */
	private synchronized void execute(final DbOperation operation) {
		Collection<Closeable> closeables = null;
		SQLiteDatabase db = null;

		try {
			db = dbHelper.getWritableDatabase();
			closeables = operation.run(db);
		} catch (Exception e) {
			Log2.error(TAG, "", e);
		} finally {
			if (null != closeables) {
				for (Closeable closeable : closeables) {
					try {
						closeable.close();
					} catch (IOException e) {

					}
				}
			}
			if (db != null) {
				db.close();
			}
		}

	}

	/**
	 * Binds whereArgs to the ? markers in whereClause; with a null whereClause
	 * SQLiteDatabase.delete removes every row.
	 */
	private void delete(final String tableName, final String whereClause,
			final String[] whereArgs) {
		execute(new DbOperation() {
			@Override
			public Collection<Closeable> run(SQLiteDatabase db) {
				db.delete(tableName, whereClause, whereArgs);
				return null;
			}
		});
	}

	/**
	 * Opens the database that holds the cached wifi data.
	 * 
	 * @param context
	 *            a context to open the database.
	 */
	private void openDatabase(Context context) {
		// Calling getWritableDatabase here makes onCreate or onUpgrade run at construction,
		// instead of during the first operation.
		dbHelper = new DatabaseHelper(context,
				"mfe_wifi_protection");

		dbHelper.getWritableDatabase();
	}

	
	/**
	 * Returns null when no row has the bssid or when reading fails, otherwise a model built from
	 * the first matching row. Each part starts as an empty model and is filled from its JSON
	 * column only when that column is non-empty and the stored bssid passes
	 * DataUtils.isMacAddress, so a row whose bssid fails that check yields a model of empty parts.
	 * clearPerms makes the access point part call clearPerm after parsing; getApModel passes true
	 * and peekApModel false.
	 */
	public synchronized FullApDataModel queryApModel(final String bssid, boolean clearPerms) {
		FullApDataModel.Builder apModelBuilder = new FullApDataModel.Builder();
		AccessPointInfo apInfo = new AccessPointInfo.Builder().build();
		LocationModel apLocation = new LocationModel.Builder().build();
		NetworkInfoModel networkInfo = new NetworkInfoModel.Builder().build();
		WebInfoModel webInfo = new WebInfoModel.Builder().build();

		boolean moved = false;
		Cursor cursor = null;
		SQLiteDatabase db = null;

		String where = "bssid = ? ";
		String[] fields = new String[] { bssid };

		try {
			// Opens and closes the database itself rather than going through execute; being
			// synchronized on the same instance lock keeps it from overlapping execute.
			db = dbHelper.getWritableDatabase();

			cursor = db.query("cached_ap", CachedApTable.columns,
					where, fields, null, null, null);

			if (cursor != null && cursor.moveToFirst()) {
				String matchedBssid = cursor.getString(cursor
						.getColumnIndexOrThrow("bssid"));
				String apConfig = cursor.getString(cursor
						.getColumnIndexOrThrow("configuration"));
				String locationInfo = cursor.getString(cursor
						.getColumnIndexOrThrow("location"));
				String netInfo = cursor.getString(cursor
						.getColumnIndexOrThrow("network"));
				String webInfoStr = cursor.getString(cursor
						.getColumnIndexOrThrow("web_info"));
				
				
				if (DataUtils.isMacAddress(matchedBssid)) {
					if (!TextUtils.isEmpty(apConfig)) {
						apInfo.parseJson(apConfig);
						if (clearPerms) {
							apInfo.clearPerm();
						}
					}					
					
					if (!TextUtils.isEmpty(locationInfo)) {
						apLocation.parseJson(locationInfo);
					}
					
					if (!TextUtils.isEmpty(netInfo)) {
						networkInfo.parseJson(netInfo);
					}
					
					if (!TextUtils.isEmpty(webInfoStr)) {
						webInfo.parseJson(webInfoStr);
					}
				}
				
				apModelBuilder.setApInfo(apInfo)
						.setLocation(apLocation)
						.setNetworkInfo(networkInfo)
						.setWebInfo(webInfo);
				
				moved = true;
			}

		} catch (Exception e) {
			Log2.debug(TAG, "Read column data from cursor failed.");
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (db != null) {
				db.close();
			}
		}

		// An exception while reading or parsing is thrown before moved is set, so a row with
		// unreadable JSON is reported as null, the same as a missing row.
		return moved ? apModelBuilder.build() : null;
	}

	/**
	 * connectId is bound as text against connection_id; when several rows share it with different
	 * bssids, the first row the cursor returns is used, with no ordering applied.
	 */
	public ConnectionModel getConnection(final long connectId) {
		String[] fields = new String[] { String.valueOf(connectId) };
		String where = "connection_id = ? ";
		List<ConnectionModel> modelList = queryConnections(where, fields, null);
		if (modelList != null && modelList.size() > 0) {
			return modelList.get(0);
		}
		return null;
	}

	public List<String> queryBssids(int limit, int offset) {
		// Formats the two values as "limit,offset", so 20 and 40 give "20,40", and hands that
		// string to queryDistinctBssids.
		String sort = String.format("%d,%d", limit, offset);
		return queryDistinctBssids(sort);
	}

	/**
	 * Fills the list inside the operation, so a failed query leaves it empty or partly filled.
	 * Each returned event gets connect id 0 regardless of the row's connect_id, and user_action is
	 * not read.
	 */
	public List<ThreatEventModel> queryThreats(
			final String whereClause, final String[] whereArgs) {
		final List<ThreatEventModel> threatList = new ArrayList<ThreatEventModel>();

		execute(new DbOperation() {
			@Override
			public Collection<Closeable> run(final SQLiteDatabase db) {
				Cursor cursor = db.query("wifi_threats",
						WifiThreatsTable.columns, whereClause, whereArgs, null,
						null, null);

				// Handing the cursor back in this list lets execute close it after the loop and
				// before closing the database.
				Collection<Closeable> closeables = new ArrayList<Closeable>(1);
				if (cursor != null) {
					closeables.add(cursor);
					while (cursor.moveToNext()) {
						ThreatEventModel.Builder builder = new ThreatEventModel.Builder();
						builder.setThreatType(cursor.getString(cursor
								.getColumnIndexOrThrow("threat_type")))
								.setThreatData(cursor.getString(cursor
										.getColumnIndexOrThrow("threat_data")))
								.setTime(cursor.getLong(cursor
										.getColumnIndexOrThrow("event_time")))
								.setConnectId(0L);

						threatList.add(builder.build());
					}

				}
				return closeables;
			}
		});

		return threatList;
	}

	/**
	 * The list is filled inside the operation, so a failed query returns it empty or partly
	 * filled. Columns map bssid to app name, connection_id to end time, connect_app to package
	 * name and connect_app_ver to package version, matching insertConnectionModel; status and
	 * lastupdated are not read.
	 */
	public List<ConnectionModel> queryConnections(
			final String whereClause, final String[] whereArgs,
			final String orderBy) {
		final List<ConnectionModel> connectList = new ArrayList<ConnectionModel>();

		execute(new DbOperation() {
			@Override
			public Collection<Closeable> run(final SQLiteDatabase db) {
				Cursor cursor = null;
				if (TextUtils.isEmpty(orderBy)) {
					cursor = db.query("connection_Info", ConnectionInfoTable.columns,
							whereClause, whereArgs, null, null, null);
				} else {
					cursor = db.query("connection_Info", ConnectionInfoTable.columns,
							whereClause, whereArgs, null, null, null, orderBy);
				}

				Collection<Closeable> closeables = new ArrayList<Closeable>(1);
				if (cursor != null) {
					closeables.add(cursor);
					while (cursor.moveToNext()) {
						ConnectionModel.Builder builder = new ConnectionModel.Builder();
						builder.setAppName(cursor.getString(cursor
								.getColumnIndexOrThrow("bssid")))
								.setEndTime(cursor.getLong(cursor
										.getColumnIndexOrThrow("connection_id")))
								.setTime(cursor.getLong(cursor
										.getColumnIndexOrThrow("connect_time")))
								.setPkgName(cursor.getString(cursor
										.getColumnIndexOrThrow("connect_app")))
								.setStayTime(cursor.getInt(cursor
										.getColumnIndexOrThrow("stay_time")))
								.setPkgVersion(cursor.getString(cursor
										.getColumnIndexOrThrow("connect_app_ver")));

						connectList.add(builder.build());
					}

				}
				return closeables;
			}
		});

		return connectList;
	}

	/**
	 * Clear the cache entirely.
	 */
	public void clearAll() {
		// Removes only threats whose user_action is not -1 and connections whose status is 1;
		// cached_ap rows and all other threat and connection rows are kept.
		clearThreats();
		clearConnections();
	}

	/**
	 * Updates the stay time of a connection and sets the status to 1.
	 * 
	 * @param connectId
	 *            the ID for the connection.
	 * @param stayTime
	 *            the amount of time that the connection was active.
	 */
	public void updateConnectionStayTime(final long connectId,
			final long stayTime) {
		if (Log2.isLoggable(TAG, Log.DEBUG)) {
			Log2.debug(TAG, "updateConnectionStayTime connectId = " + connectId
					+ ",stayTime = " + stayTime);
		}
		// Zero or negative values skip the database entirely. Status 1 marks the row for
		// clearConnections and getConnectedConnections, and the fresh lastupdated postpones
		// purgeExpired and the pruning trigger; every row sharing this connection_id is updated.
		if (stayTime > 0 && connectId > 0) {
			execute(new DbOperation() {
				@Override
				public Collection<Closeable> run(final SQLiteDatabase db) {
					String sqlCommand = "UPDATE connection_Info SET "
							+ "stay_time=?, "
							+ "status=?,"
							+ "lastupdated=CURRENT_TIMESTAMP WHERE "
							+ "connection_id=?";

					Object[] objParams = { stayTime,
							1, connectId };
					db.execSQL(sqlCommand, objParams);
					return null;
				}
			});
		}
	}

	
	/**
	 * Each model part is stored as its JSON string in its own column, the form queryApModel parses
	 * back; times, nearby, first_time_connect and lastupdated take their defaults.
	 */
	public void insertApModel(final FullApDataModel apModelRef) {
		if (Log2.isLoggable(TAG, Log.DEBUG)) {
			Log2.debug(TAG, "insert APModel: " + apModelRef.toJson().toString());
		}

		execute(new DbOperation() {
			@Override
			public Collection<Closeable> run(final SQLiteDatabase db) {
				ContentValues cValues = new ContentValues();

				cValues.put("bssid", apModelRef.getApInfo().getBssid());
				cValues.put("configuration", apModelRef.getApInfo().toJson()
						.toString());
				cValues.put("location", apModelRef.getLocation().toJson()
						.toString());
				cValues.put("network", apModelRef.getNetworkInfo().toJson()
						.toString());
				cValues.put("web_info", apModelRef.getWebInfo().toJson()
						.toString());

				db.insertWithOnConflict("cached_ap", null, cValues,
						SQLiteDatabase.CONFLICT_REPLACE);
				return null;
			}
		});

	}

	/**
	 * Writes the app name into bssid and the end time into connection_id. stay_time and status are
	 * left at their defaults (1 and 0), so reinserting an existing (connection_id, bssid) pair
	 * replaces the row and resets any recorded stay time.
	 */
	public void insertConnectionModel(final ConnectionModel conModel) {
		if (Log2.isLoggable(TAG, Log.DEBUG)) {
			Log2.debug(TAG, "insert ConnectionModel: id = " + conModel.getEndTime() + ",convertToJson = " +
					conModel.toJson().toString());
		}

		execute(new DbOperation() {
			@Override
			public Collection<Closeable> run(final SQLiteDatabase db) {
				ContentValues cValues = new ContentValues();

				cValues.put("bssid",
						conModel.getAppName());
				cValues.put("connect_app",
						conModel.getPkgName());
				cValues.put("connect_app_ver",
						conModel.getPkgVersion());
				cValues.put("connection_id",
						conModel.getEndTime());
				cValues.put("connect_time",
						conModel.getTime());

				db.insertWithOnConflict("connection_Info", null, cValues,
						SQLiteDatabase.CONFLICT_REPLACE);
				return null;
			}
		});

	}

	/**
	 * A later event with the same connect id replaces the earlier one, and user_action starts at
	 * its default of -1.
	 */
	public void insertThreatEvent(final ThreatEventModel eventModel) {
		if (Log2.isLoggable(TAG, Log.DEBUG)) {
			Log2.debug(TAG, "insert ThreatEventModel: " + eventModel.toJson().toString());
		}

		execute(new DbOperation() {
			@Override
			public Collection<Closeable> run(final SQLiteDatabase db) {
				ContentValues cValues = new ContentValues();

				cValues.put("threat_type",
						eventModel.getThreatType());
				cValues.put("event_time", eventModel.getTime());
				cValues.put("threat_data",
						eventModel.getThreatData());
				cValues.put("connect_id",
						eventModel.getConnectId());

				db.insertWithOnConflict("wifi_threats", null, cValues,
						SQLiteDatabase.CONFLICT_REPLACE);
				return null;
			}
		});
	}

	/**
	 * Increment the number of times the given bssid has been seen.
	 * @param bssid the bssid to check.
	 */
	public void incrementApTimes(final String bssid) {
		// Only bssids that pass DataUtils.isMacAddress reach the database. A bssid with no row
		// matches nothing and no row is created; every row with a matching bssid is incremented
		// and gets a fresh lastupdated.
		if (!TextUtils.isEmpty(bssid) && DataUtils.isMacAddress(bssid)) {
			execute(new DbOperation() {
				@Override
				public Collection<Closeable> run(final SQLiteDatabase db) {
					String sqlCommand = "UPDATE cached_ap"
							+ " SET times = "
							+ "times + 1, "
							+ "lastupdated = CURRENT_TIMESTAMP" 
							+ " WHERE bssid=?";

					Object[] objParams = { bssid };
					db.execSQL(sqlCommand, objParams);
					return null;
				}
			});
		}
	}
	
	
	/**
	 * Rewrites the four JSON columns of every row with this bssid but leaves times and lastupdated
	 * as they are, so purgeExpired still ages the row from its last insert or increment; no row is
	 * created when none matches.
	 */
	public void updateApModel(final String bssid,	final FullApDataModel model) {
		execute(new DbOperation() {
			@Override
			public Collection<Closeable> run(final SQLiteDatabase db) {
				ContentValues cValues = new ContentValues();

				cValues.put("configuration", model.getApInfo().toJson()
						.toString());
				cValues.put("location", model.getLocation().toJson()
						.toString());
				cValues.put("network", model.getNetworkInfo().toJson()
						.toString());
				cValues.put("web_info", model.getWebInfo().toJson()
						.toString());

				String where = "bssid = ? ";
				String[] fields = new String[] { bssid };
				db.update("cached_ap", cValues, where, fields);
				return null;
			}
		});
	}
	
	

	/**
	 * Update the ap location.
	 * 
	 * @param bssId
	 *            the id to update.
	 * @param apLocation
	 *            the location.
	 */
	public void updateApLocation(String bssId, String apLocation) {
		// apLocation is stored as given, with no JSON handling, and lastupdated is not refreshed;
		// the anonymous operation can use cValues, where and fields because they are effectively
		// final.
		ContentValues cValues = new ContentValues();

		cValues.put("location", apLocation);
		String where = "bssid = ?";
		String[] fields = new String[] { bssId };

		execute(new DbOperation() {
			@Override
			public Collection<Closeable> run(final SQLiteDatabase db) {
				db.update("cached_ap", cValues, where, fields);
				return null;
			}
		});
	}

	/**
	 * Compares against the stored row with permissions intact, using peekApModel. It is true when
	 * nothing is stored, when the new perm is higher, or otherwise when the cache keys differ; for
	 * example, stored perm 2 and new perm 3 gives true, while new perm 1 with the same key gives
	 * false.
	 */
	public boolean isUpdateNeeded(AccessPointInfo apInfo) {
		boolean result = false;
		FullApDataModel oldModel = peekApModel(apInfo.getBssid());
		if (oldModel == null) {
			result = true;
		} else {
			int nFlag = apInfo.getPerm();
			int oFlag = oldModel.getApInfo().getPerm();

			if (nFlag > oFlag) {
				result = true;
			} else {
				String nKey = apInfo.getCacheKey();
				String oKey = oldModel.getApInfo().getCacheKey();
				if (!nKey.equals(oKey)) {
					result = true;
				}
			}
		}

		return result;
	}

	public FullApDataModel getApModel(final String bssid) {
		return queryApModel(bssid, true);
	}

	/**
	 * eventId is bound as text against connect_id, and because connect_id is unique the list holds
	 * at most one event.
	 */
	public List<ThreatEventModel> getThreatsByConnection(final long eventId) {
		String where = "connect_id = ? ";
		String[] fields = new String[] { String.valueOf(eventId) };

		return queryThreats(where, fields);
	}

	public List<ConnectionModel> getConnectionsByBssid(final String bssId,
			final String orderBy) {
		String where = "bssid = ? ";
		String[] fields = new String[] { bssId };
		return queryConnections(where, fields, orderBy);

	}

	/**
	 * Clears the threats whose user action is set.
	 */
	public void clearThreats() {
		// -1 is the user_action default, so only threats whose action was changed are deleted. The
		// text '-1' still matches, because SQLite applies the INTEGER column's affinity to the
		// bound value when comparing.
		String where = "user_action != ? ";
		String[] fields = new String[] { String
				.valueOf(-1) };
		delete("wifi_threats", where, fields);
	}

	/**
	 * Unlike getApModel, keeps the stored permission value, which isUpdateNeeded relies on for its
	 * comparison.
	 */
	public FullApDataModel peekApModel(final String bssid) {
		return queryApModel(bssid, false);
	}

	/**
	 * Clears connections whose stay time has been recorded.
	 */
	public void clearConnections() {
		// Status 1 is set only by updateConnectionStayTime, so connections without a recorded stay
		// time survive.
		String where = "status = ? ";
		String[] fields = new String[] { String
				.valueOf(1) };

		delete("connection_Info", where, fields);
	}

	/**
	 * Clear threats and AP's that have not been updated for 30 days, and
	 * connections that have not been updated for 3 days.
	 */
	public void purgeExpired() {
		// Ages are compared in seconds: 2592000 is 30 × 86400 and 259200 is 3 × 86400.
		// strftime('%s', lastupdated) parses the CURRENT_TIMESTAMP text written by defaults and
		// updates; for example, a connection last updated 4 days ago is 345600 seconds old and is
		// deleted.
		execute(new DbOperation() {
			@Override
			public Collection<Closeable> run(final SQLiteDatabase db) {
				db.execSQL("DELETE FROM wifi_threats WHERE "
						+ "strftime('%s','now') - strftime('%s', lastupdated) > 2592000");

				db.execSQL("DELETE FROM connection_Info"
						+ " WHERE "
						+ "strftime('%s','now') - strftime('%s', lastupdated) > 259200");

				db.execSQL("DELETE FROM cached_ap WHERE "
						+ "strftime('%s','now') - strftime('%s', lastupdated) > 2592000");
				return null;
			}
		});
	}

	/**
	 * Check if the bssid is in the database.
	 * 
	 * @param bssid
	 *            the bssid to check.
	 * @return true if the bssid was found.
	 */
	public boolean containsBssid(final String bssid) {
		// The AtomicBoolean is a mutable holder the anonymous operation can set; it stays false
		// when the query fails, because execute swallows the error.
		final AtomicBoolean result = new AtomicBoolean(false);
		execute(new DbOperation() {
			@Override
			public Collection<Closeable> run(final SQLiteDatabase db) {
				Cursor cursor = db.query("cached_ap",
						new String[] { "bssid" },
						"bssid = ? ", new String[] { bssid },
						null, null, null);

				Collection<Closeable> closeables = new ArrayList<Closeable>(1);
				if (cursor != null) {
					closeables.add(cursor);
					if (cursor.getCount() > 0) {
						result.set(true);
					}
				}
				return closeables;
			}
			
		});
		
		return result.get();
	}

	/**
	 * Returns the same set of rows, those with status 1, that clearConnections deletes.
	 */
	public List<ConnectionModel> getConnectedConnections() {
		String where = "status = ? ";
		String[] fields = new String[] { String
				.valueOf(1) };

		return queryConnections(where, fields, null);

	}

	/**
	 * Grouping connection_Info by bssid returns each bssid once, and rows with a null bssid form a
	 * single group returned as null; cached_ap is not consulted.
	 */
	public List<String> queryDistinctBssids(final String orderBy) {
		final List<String> retList = new ArrayList<String>();
		execute(new DbOperation() {
			@Override
			public Collection<Closeable> run(final SQLiteDatabase db) {
				Cursor cursor = null;
				if (TextUtils.isEmpty(orderBy)) {
					cursor = db.query("connection_Info",
							new String[] { "bssid" },
							null, null, "bssid",
							null, null);
				} else {
					cursor = db.query("connection_Info",
							new String[] { "bssid" },
							null, null, "bssid",
							null, null, orderBy);
				}

				Collection<Closeable> closeables = new ArrayList<Closeable>(1);
				if (cursor != null) {
					closeables.add(cursor);
					while (cursor.moveToNext()) {
						retList.add(cursor.getString(cursor
								.getColumnIndexOrThrow("bssid")));
					}
				}

				return closeables;
			}
		});
		return retList;
	}

}
