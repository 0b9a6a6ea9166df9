/*
 * Rebuilds and merges SQLite databases by copying rows between tables that share a name and
 * columns. recoverCorruptDatabase moves the live file to a corrupt path, reopens the connection
 * and copies matching tables back from the moved file. For the core category, recoverDatabase then
 * also copies tb_servicediscovery and tb_policy from the PP database and inserts a tb_deviceinfo
 * row from preferences. mergeAllTables runs mergeCategory for each category from one source file,
 * then resets refresh fields. getTableNames, getColumnNames and queryRecords lock on the
 * SQLiteDatabase object, and they log errors rather than throw them.
 */
package com.zenrivio.csp.internal.base.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zenrivio.csp.internal.base.Telemetry;
import com.zenrivio.csp.internal.base.device.FileUtils;
import com.zenrivio.csp.internal.base.device.SdkVersionPrefs;
import com.zenrivio.csp.internal.base.enrollment.CspEnrollStatus;
import com.zenrivio.csp.internal.base.logging.AnalyticsLogger;
import com.zenrivio.csp.internal.base.logging.LogManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class DatabaseUtils2
{
	/**
	 * Names of tables that copyMatchingTables skips; only containsKey is used, so the empty values
	 * carry nothing.
	 */
	private static final HashMap<String, String> systemTables = new HashMap<String, String>();
	
	static {
		systemTables.put("tb_keystore", "");
		systemTables.put("tb_cdcnetworkmap", "");
		systemTables.put("tb_cdcdiscoverycache", "");
		systemTables.put("tb_cdcdevices", "");
		
		systemTables.put("tb_messages", "");
		systemTables.put("tb_eventupload", "");
		
		systemTables.put("android_metadata", "");
	}
	
	/**
	 * utility method for deleting database file
	 */
	public static String deleteDatabaseFile(Context ctx)
	{
		SQLiteDatabase db = null;
		try {
			// Opening happens first, so if openDatabase throws, the finally block runs and the
			// exception propagates before the file is touched.
			db = CspDBFactory.getInstance().openDatabase(ctx, "csp.db");
		} finally {
			if (null != db) 
				db.close();
		}
		
		//now delete the file
		File file = ctx.getDatabasePath("csp.db");
		String path = file.getAbsolutePath();
		
		// The delete result is ignored; the path is returned whether or not a file existed or was
		// removed.
		file.delete();
		
		return path;
	}
	
	/**
	 * Reads every table name from sqlite_master. On an exception it logs and returns the names
	 * read so far, possibly none, but never null.
	 */
	private static ArrayList<String> getTableNames(SQLiteDatabase db)
	{
		ArrayList<String> ret = new ArrayList<String>();
		Cursor c = null;

		try {
			//synchronize on the db object
			synchronized (db) 
			{
				c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);
				if (c.moveToFirst())
				{
					while (!c.isAfterLast())
					{
						ret.add(c.getString(0));
						c.moveToNext();
					}
				}
			}
		} catch (Exception e) {
			LogManager.error("DBUtils", "Exception while getting table names from DB : " + e.getMessage());
		} finally {
			if (null != c && !c.isClosed())	{
				c.close();
			}
		}
		
		return ret;
	}
	
	public static void recoverDatabase(Context ctx, DbConnection dbConn, Telemetry aTelemetry)
	{
		// Recovery must run first: the restores below insert into the database that it rebuilds.
		recoverCorruptDatabase(ctx, dbConn, aTelemetry);
		
		// Only a connection whose category name equals the core database name, ignoring case, gets
		// the PP copy and the device id row.
		if(dbConn.getCategoryName().equalsIgnoreCase(DBCategory.CORE.getDatabaseName())) {
			if (FileUtils.fileExists(ctx, ctx.getDatabasePath(DBCategory.PP.getDatabaseName()))) {

				DbConnection ppConn = CspDBFactory.getInstance().getDatabase(DBCategory.PP);
		        try {
					// PP is opened with isWriteEnabled false, since it is only read. release sits
					// in finally so it runs even if restoreCoreTables throws.
					ppConn.open(ctx, false);
					restoreCoreTables(ppConn.getDatabase(), dbConn.getDatabase());
				} finally {
					ppConn.release();
				}
			}
			// Runs whether or not the PP file exists.
			restoreDeviceId(ctx, dbConn.getDatabase());
		}
	}
	
	/**
	 * Each category is merged in turn, and mergeCategory's boolean result is discarded; failures
	 * are only logged inside it.
	 */
	public static void mergeAllTables(Context ctx, String aPathSourceDB, Telemetry aTelemetry)
	{
		DBCategory[] dBCategoryArr = DBTables.getAllCategories().toArray(new DBCategory[0]);
		
		for (DBCategory dbCategory : dBCategoryArr)
		{
			LogManager.info("DBUtils", "Merging " + dbCategory.getDatabaseName());
			aTelemetry.trackLog("Merging " + dbCategory.getDatabaseName(), null);
			mergeCategory(ctx, aPathSourceDB, dbCategory);
		}
	}
	
	/**
	 * Inserts one tb_deviceinfo row with the stored id, zeroed tempid, ttl and lastEnrollmentTime,
	 * and the ENROLLED status. It is skipped when the id is null or empty, and it returns true in
	 * every case, with the insert result ignored.
	 */
	static boolean restoreDeviceId(Context ctx, SQLiteDatabase toDb)
	{
	    //taking deviceId from shared preferences here
	    String deviceId = SdkVersionPrefs.getDeviceId(ctx);
	    if(deviceId != null && !deviceId.isEmpty()) {
		String[] columns = new String[]{"deviceid", "tempid", "ttl", "lastEnrollmentTime", "enrollstatus"};
		String[] values = new String[]{deviceId, "0", "0", "0", CspEnrollStatus.ENROLLED.getValue()};

		ContentValues cValues = new ContentValues();

		for (int i=0; i< columns.length; i++){
		    cValues.put(columns[i], values[i]);
		}

		LogManager.debug("DBUtils", "restoring deviceId from shared preferences");
		toDb.insert("tb_deviceinfo", null, cValues);	
	    }
	    return true;
	}
	
	/**
	 * Merge all tables from Source DB 
	 */
	public static boolean mergeCategory(Context ctx, String aPathSourceDB, DBCategory aCategory)
	{
		    // Stays false unless the target opens for writing and every step completes without an
		    // exception.
		    boolean res = false;
		    CspDBFactory dbFactory = CspDBFactory.getInstance(); 
			SQLiteDatabase fromDB = dbFactory.openDatabase(ctx, aPathSourceDB);
			DbConnection toDB = dbFactory.getDatabase(aCategory);
			
			try {
			    if(toDB.open(ctx, true)) {
				
			        // Copy Data
					copyMatchingTables(fromDB, toDB.getDatabase());
		
					// execute category specific code
					ContentValues cv;
					long status = 0;
		
					// PP falls through into CORE, so a PP merge gets the eventappid backfill plus
					// both resets, while CORE gets only the resets. Other categories get just the
					// table copy.
					switch (aCategory) {
		
					case PP:
						//Use appid as eventappid for the events where eventappid is null or empty
						toDB.execSql("update tb_cspeventcontext set eventappid=appid where eventappid is null or eventappid=''", null);
						// falls through
		
					case CORE:
						cv = new ContentValues();
						cv.put("lastRetrievalTime", "0");
						// A null where clause updates every row, and status is the number of rows
						// changed. A result of 0 or less (an empty table or a failure) is only
						// logged.
						status = toDB.update("tb_policy", cv, null, null);
						if (status <= 0) {
							LogManager.error("DBUtils", "unable to reset tb_policy last retrieval time to zero during mergeTables");
						}
		
						cv = new ContentValues();
						cv.put("ttl", "0");
						// This status is not checked.
						status = toDB.update("tb_servicediscovery", cv, null, null);
		
						break;
					}
		            res = true;
			    }
			} catch (Exception e) {
				AnalyticsLogger.getInstance(ctx).logException("DBUtils", "mergeDB() - Exception at mergeDB : " + e.getMessage());
			} finally {
				// The source is closed and the target released on success, failure and a failed
				// open alike.
				fromDB.close();
				toDB.release();
			}
			return res;
	}
	
	/**
	 * For each of the two tables it selects every column of fromDb and inserts each row into toDb
	 * under the same column names. It always returns true.
	 */
	static boolean restoreCoreTables(SQLiteDatabase fromDb, SQLiteDatabase toDb) {
		ArrayList<String> tableNames = new ArrayList<String>();
		tableNames.add("tb_servicediscovery");
		tableNames.add("tb_policy");
		LogManager.debug("DBUtils", "restoring core tables");
		for (String tableName : tableNames) {
			String[] columns = getColumnNames(fromDb, tableName);
			StringBuilder str = new StringBuilder();
			str.append("SELECT ");
			ArrayList<String> availableColumns = new ArrayList<String>();
			for (String colName : columns) {
				str.append(colName + ",");
				availableColumns.add(colName);
			}

			// remove ending comma
			str.deleteCharAt(str.length() - 1);
			str.append(" FROM " + tableName);

			String[][] values = queryRecords(str.toString(), null, fromDb);
			if(values == null) {
				// queryRecords returns null for no rows as well as for errors. So an empty
				// tb_servicediscovery stops the loop before tb_policy is read.
				break;
			}

			for (int i = 0; i < values.length; i++) {
				String[] recordValues = values[i];
				// Each row's length comes from the cursor's column count, so a row of another
				// length is skipped rather than misaligned.
				if(recordValues.length != availableColumns.size()) {
					continue;
				}

				ContentValues cValues = new ContentValues();
				for (int j = 0; j < recordValues.length; j++) {
					// SQL NULLs arrive as "" from queryRecords, so restored rows hold empty
					// strings where the source had NULL.
					cValues.put(availableColumns.get(j), recordValues[j]);
				}

				LogManager.debug("DBUtils", "restoring table: " + tableName);
				toDb.insert(tableName, null, cValues);

			}

		}

		return true;
	}
	
	/**
	 * Queries the whole table only to read its column header. Returns null on an exception, such
	 * as a missing table.
	 */
	private static String[] getColumnNames(SQLiteDatabase db, String tableName)
	{
		String[] columns = null;
		Cursor c = null;

		try {
			//synchronize on the db object
			synchronized (db)
			{
				c = db.query(tableName, null, null, null, null, null, null);
				columns = c.getColumnNames();
			}
		} catch (Exception e) {
			LogManager.error("DBUtils", "Exception while getting column names from DB table  : " + tableName + " . Exception message: " + e.getMessage());
		} finally {
			if (null != c && !c.isClosed()) {
				c.close();
			}
		}

		return columns;
	}
	
	/**
	 * Runs a raw query and returns every row with all values as strings, where NULL becomes "".
	 * For example, a row (5, NULL) becomes {"5", ""}. Returns null both when there are no rows and
	 * on an exception.
	 */
	private static String[][] queryRecords(String aStrSqlQuery, String[] aSelectionArgs, SQLiteDatabase db) {
		Cursor cur = null;
		String[][] arrRet = null;

		try {
			//synchronize on the db object
			synchronized (db)
			{
				cur = db.rawQuery(aStrSqlQuery, aSelectionArgs);

				int columnCount = cur.getColumnCount();

				if (cur != null && cur.moveToFirst()) {
					String tmp = null;

					ArrayList<String[]> records = new ArrayList<String[]>();
					do {
						ArrayList<String> recArr = new ArrayList<String>();
						for (int i = 0, cnt = cur.getColumnCount(); i < cnt; i++) {
							tmp = cur.getString(i);
							if (null == tmp)
								tmp = "";
							recArr.add(tmp);
						}
						records.add(recArr.toArray(new String[recArr.size()]));
					} while (cur.moveToNext());

					// The list has exactly records.size() rows, so toArray fills this pre-sized
					// array in place. Each row array replaces its preallocated inner array.
					arrRet = records.toArray(new String[records.size()][columnCount]);
				}
			}//end of synchronized block
		} catch (Exception e) {
			LogManager.error("DBUtils", "Exception in getRecord :" + e.getMessage());
		} finally {
			if (cur != null && !cur.isClosed())
				cur.close();
		}
		return arrRet;
	}
	
	/**
	 * The order is: remove any old corrupt copy, call deleteDatabase on the connection, rename the
	 * live file to the corrupt path, reopen the connection, then copy matching tables from the
	 * renamed file. An exception at any step is logged and tracked, and the rest of the steps are
	 * skipped.
	 */
	public static void recoverCorruptDatabase(
			Context ctx, 
			DbConnection toDB,
			Telemetry aTelemetry) {

		String absPathSrcDBToRecover = ctx.getDatabasePath(
				DBTables.getCorruptPath(toDB.getCategoryName())).getAbsolutePath();
		
		LogManager.info("DBUtils", "CorruptDbPath : " + absPathSrcDBToRecover);
		SQLiteDatabase fromDB = null;
		
		try {
			String absPathTmpDBToRecover = ctx.getDatabasePath(
					toDB.getCategoryName()).getAbsolutePath();
			
			//Delete if file exists
			File delFileSrc = new File (absPathSrcDBToRecover);
			if(FileUtils.fileExists(ctx,delFileSrc))
			{
				boolean isFileDeleted = FileUtils.deleteFile(absPathSrcDBToRecover);
				LogManager.info("DBUtils", absPathSrcDBToRecover+" file delete status: "+isFileDeleted);
				aTelemetry.trackLog(absPathSrcDBToRecover+" file delete status: "+isFileDeleted, null);
			}
			
			//Check if delete successful
			if(FileUtils.fileExists(ctx,delFileSrc))
			{
				LogManager.info("DBUtils", "Older Corrupt DB delete not successful");
				aTelemetry.trackLog("Older Corrupt DB delete not successful", null);
			}
			
			// delete the existing database
			toDB.deleteDatabase(ctx);

			// rename existing corrupt file to corrupt file name
			FileUtils.renameFile(absPathTmpDBToRecover, absPathSrcDBToRecover);

			LogManager.info("DBUtils", "Corrupt Db file path : " + absPathSrcDBToRecover);
			if(FileUtils.fileExists(ctx,new File(absPathSrcDBToRecover)))
			{
				LogManager.info("DBUtils", "Corrupt DB Path : " + absPathSrcDBToRecover);
			}
			toDB.open(ctx, false);
			// The renamed file becomes the copy source and is closed in finally.
			fromDB = CspDBFactory.getInstance().openDatabase(ctx,absPathSrcDBToRecover);
			copyMatchingTables(fromDB, toDB.getDatabase());
			
		} catch (Exception e) {			
			LogManager.error("DBUtils","Exception occurred while recovering database: "+ toDB.getCategoryName());
			aTelemetry.trackError("Exception occurred while recovering database: "+toDB.getCategoryName(), null);
		} finally {
			if(null != fromDB)
				fromDB.close();
		}
		// Logged even when an exception cut recovery short.
		LogManager.debug("DBUtils", "Recovery of all tables from db "+toDB.getCategoryName()+" is completed.");
		aTelemetry.trackLog("Recovery of all tables from db "+toDB.getCategoryName()+" is completed.", null);
	}
	
	
	/**
	 * For each source table not in systemTables that has a table of exactly the same name
	 * (case-sensitive) in the target, copies only the columns both sides share. For example,
	 * source (id, name, extra) and target (id, name) give "SELECT id,name FROM t".
	 */
	private static void copyMatchingTables(SQLiteDatabase fromDb, SQLiteDatabase toDb)
    {
        ArrayList<String> tableNamesFrom = getTableNames(fromDb);
        ArrayList<String> tableNamesTo = getTableNames(toDb);

        for(String tablFrom: tableNamesFrom)
        {
        	
        	if (DatabaseUtils2.systemTables.containsKey(tablFrom)) {
        		continue;
        	}
        	
            for (String tableTo: tableNamesTo)
            {
                //match table names
                if (tablFrom.compareTo(tableTo) == 0)
                {
                    //now match columns names
                    String[] arrColsFrom = getColumnNames(fromDb, tablFrom);
                    if (null != arrColsFrom)
                    {
                        String[] arrColsTo = getColumnNames(toDb, tableTo);
                        if (null != arrColsTo)
                        {
                            ArrayList<String> matchingCols = new ArrayList<String>();
                            for (String colFrom : arrColsFrom)
                            {
                                for (String colTo: arrColsTo)
                                {
                                    if (colFrom.compareTo(colTo) == 0) {
                                        matchingCols.add(colFrom);
                                        break;
                                    }
                                }//end of for (for arrColsTo)
                            }//end of for (for arrColsFrom)

                            //Now get the data
                            StringBuilder str = new StringBuilder();
                            ArrayList<String> availableColumns = new ArrayList<String>();
                            // One ContentValues is reused for all rows of a table. Each row puts
                            // the same keys, so each put overwrites the previous row's values
                            // before the insert.
                            ContentValues cValues = new ContentValues();
                            str.append("SELECT "); 
                            for (String colName : matchingCols)
                            {
                                str.append(colName + ",");
                                availableColumns.add(colName);
                            }

                            //remove ending comma
                            str.deleteCharAt(str.length() - 1);
                            str.append(" FROM " + tablFrom);
                            String[][] values = queryRecords(str.toString(), null, fromDb);
                            if(values == null) {
                                // This break leaves only the inner target loop, so the next source
                                // table is still processed.
                                break;
                            }

                            for (int i = 0; i < values.length; i++) {
                                String[] recordValues = values[i];
                                if(recordValues.length != availableColumns.size()) {
                                    continue;
                                }
                                for (int j = 0; j < recordValues.length; j++) {
                                    cValues.put(availableColumns.get(j), recordValues[j]);
                                }
                                toDb.insert(tablFrom, null, cValues);
                            }
                        }//end of if (arrColsTo != null)
                    }//end of if (arrColsFrom != null)
                    
                    // Table names are unique in sqlite_master, so the search stops at the first
                    // match whether or not rows were copied.
                    break;
                }//end of if match table names
            }//end of for
        }//end of for
    }
	
	
}
