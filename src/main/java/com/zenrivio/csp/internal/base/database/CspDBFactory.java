/*
 * Gives out one shared connection object per database category; the factory is a singleton created
 * lazily. Each CspDatabase counts matched open and release calls, so its SQLiteDatabase is opened
 * on the first open and closed when the count falls back to zero. open can also run SQLite's
 * integrity check and pass a corrupted file to DatabaseUtils2.recoverDatabase. The data methods go
 * straight to the current handle, so they need a successful open first.
 */
package com.zenrivio.csp.internal.base.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;

import com.zenrivio.csp.internal.base.Telemetry;
import com.zenrivio.csp.internal.base.logging.LogManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class CspDBFactory {

	private final String TAG = CspDBFactory.class.getSimpleName();
	private static CspDBFactory instance = null;
	/**
	 * Filled once in the constructor with CORE, PP and REPORT, and getDatabase returns these same
	 * objects to every caller, so open counts and handles are shared.
	 */
	private HashMap<DBCategory, DbConnection> databases = null;

	private CspDBFactory() {
		databases = new HashMap<>();
		databases.put(DBCategory.CORE, new CspDatabase(DBCategory.CORE.getDatabaseName(), DatabaseScripts.createTableStatements));
		databases.put(DBCategory.PP, new CspDatabase(DBCategory.PP.getDatabaseName(), DatabaseScripts.appTableStatements));
		databases.put(DBCategory.REPORT, new CspDatabase(DBCategory.REPORT.getDatabaseName(), DatabaseScripts.eventTableStatements));
	}
	
	/**
	 * The lock is taken only while instance is still null, and the second check stops two threads
	 * that both saw null from each building a factory.
	 */
	public static CspDBFactory getInstance(){
		if(instance == null){
			synchronized (CspDBFactory.class) {
				if(instance == null){
					instance = new CspDBFactory();
				}
			}
		}
		
		return instance;
	}
	
	/**
	 * The helper gets no schema, so a file created here gets no tables from onCreate; any
	 * exception is logged and null is returned.
	 */
	public SQLiteDatabase openDatabase(Context context, String path) {
		SQLiteDatabase dbHandle = null;
		try {
			CspDBOpenHelper helper = new CspDBOpenHelper(context, path, 1, null);
			dbHandle = helper.getReadableDatabase();
		} catch (Exception e) {
			LogManager.error(TAG, "Exception occurred in getDbHandle. Returning null.");
		}
	    return dbHandle;
	}

	public DbConnection getDatabase(DBCategory category) {
		LogManager.info(TAG, "Returning " + category.getDatabaseName());

		return databases.get(category);
	}

	private class CspDatabase implements DbConnection {
		private String name;
		private SQLiteDatabase db;
		private String[] schema;
		/**
		 * Open calls not yet matched by release: the handle opens when this goes from 0 to 1 and
		 * closes when it drops to 0 or below.
		 */
		private AtomicInteger openCount = new AtomicInteger();

		CspDatabase(String name, String[] schema) {
			this.name = name;
			this.db = null;
			this.schema = schema;
		}

		/**
		 * After a failed isDatabaseIntegrityOk, the corruption is logged and sent as a telemetry
		 * error, and recovery is attempted. The finally block dispatches the events whether
		 * recovery succeeded or threw.
		 */
		private void checkIntegrity(Context context) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				if ((this.db != null) &&
						(!db.isDatabaseIntegrityOk())) {
						LogManager.error("CspDatabase", getCategoryName() + " found corrupted.");

						Telemetry telemetry = new Telemetry();
						try {
							telemetry.setEventContext("YOUR_TELEMETRY_INTERNAL_ID",
									"telemetry",
									"coreapi",
									"CspDBFactory.CspDatabase.doIntegrityCheck");

							telemetry.trackError(getCategoryName() + " found corrupted.", null);

							try {
								DatabaseUtils2.recoverDatabase(context, this, telemetry);
							} catch (Exception e) {
								telemetry.trackError("Exception occurred in DBUtils.repairAndFix method for "
										+ getCategoryName(), null);
								LogManager.debug("CspDatabase", "Exception occurred in DBUtils.repairAndFix method for "
												+ getCategoryName());
							}
						}
						finally {
							telemetry.dispatchEvents(context);
						}
				}
			}
		}

		private synchronized void openConnection(Context context){
			try {
				// Synchronized counting means only the first open builds a handle; a second open
				// moves the count to 2 and reuses it.
				if(openCount.incrementAndGet()==1){
					CspDBOpenHelper helper = newHelper(context);
					this.db = helper.getWritableDatabase();
				}
			} catch (Exception e) {
				this.db = null;
				LogManager.error("CspDatabase", "Exception at openDBConnection : " + e.getMessage());
			}
			// If no usable handle came back, the count is reset, so the next open retries from 1.
			if(this.db == null){
				openCount.set(0);
			}
		}

		/**
		 * Example: after two opens the count is 2, the first release leaves 1 with the handle
		 * open, and the second reaches 0 and closes it. An extra release gives -1, which is set
		 * back to 0.
		 */
		private synchronized boolean closeConnection(){
			boolean closed = false;
			try{
				if(openCount.decrementAndGet()<=0){
					if (db != null && db.isOpen()) {
						db.close();
					}
					openCount.set(0);
				}
				closed = true;
			}catch(Exception e){
				LogManager.error("CspDatabase", "Exception at closeDBConnection : " + e.getMessage());
			}
			return closed;
		}

		private synchronized CspDBOpenHelper newHelper(Context context) {
			return new CspDBOpenHelper(context, getCategoryName(), 1, schema);
		}

		@Override
		public long insert(String table, ContentValues values) {
			return db.insert(table, null, values);
		}

		@Override
		public long update(String table, ContentValues values, String whereClause, String[] whereArgs) {
			return db.update(table, values, whereClause, whereArgs);
		}

		@Override
		public long delete(String table, String whereClause, String[] whereArgs) {
			return db.delete(table, whereClause, whereArgs);
		}

		@Override
		public Cursor query(String query, String[] args) {
			return db.rawQuery(query, args);
		}

		@Override
		public String getCategoryName() {
			return this.name;
		}

		/**
		 * With db null, countTables gives 0, so any category with parsed tables counts as
		 * mismatched and goes to recovery.
		 */
		@Override
		public void reset(Context context) {
			CspDBOpenHelper helper = newHelper(context);
			helper.checkTableIntegrity(this);
		}

		/**
		 * The result only reflects whether a handle exists; corruption found by the check does not
		 * turn it false.
		 */
		@Override
		public boolean open(Context context, boolean doIntegrityCheck) {
			boolean isSuccess = false;

			openConnection(context);

			if(db != null){
				if (doIntegrityCheck) {
					checkIntegrity(context);
				}
				isSuccess = true;
			}else{
				LogManager.error("CspDatabase","openDB Failed");
			}

			return isSuccess;
		}

		@Override
		public long replace(String table, ContentValues values) {
			return db.replace(table, null, values);
		}

		@Override
		public SQLiteDatabase getDatabase() {
			return this.db;
		}

		/**
		 * Reads only the first row, one string per column in column order; with no rows the list
		 * is empty.
		 */
		@Override
		public ArrayList<String> queryStrings(String query, String[] args) {
			ArrayList<String> list = new ArrayList<>();

			Cursor c = null;
			try {
				c = query(query, args);

				if (c != null && c.moveToFirst()) {
					for (int x = 0; x < c.getColumnCount(); x++) {
						list.add(c.getString(x));
					}
				}
			}
			finally {
				if (c != null && !c.isClosed()) {
					c.close();
				}
			}

			return list;
		}

		/**
		 * Clears every outstanding open at once, so the next open starts again from a count of 1;
		 * the file on disk is left as it is.
		 */
		@Override
		public void deleteDatabase(Context context) {
			try {
				openCount.set(0);
				if (this.db != null && this.db.isOpen()) {
					db.close();
				}
				this.db = null;
			} catch (Exception e) {
				LogManager.error("CspDatabase", "Exception at resetDBConnection : " + e.getMessage());
			}
		}

		@Override
		public void execSql(String sqlstatement, String[] args) {
			if (args == null) {
				db.execSQL(sqlstatement);
			}
			else {
				db.execSQL(sqlstatement, args);
			}
		}

		@Override
		public boolean release() {
			return closeConnection();
		}
	}
}
