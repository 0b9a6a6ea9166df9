/*
 * Opens or creates a category's SQLite file and checks its table count against the schema. An
 * existing file is opened directly; a missing one goes through SQLiteOpenHelper, which runs
 * onCreate to execute each schema statement. checkTableIntegrity compares the table count in a
 * live handle with the count parsed from the schema and sends a mismatch to
 * DatabaseUtils2.recoverDatabase.
 */
package com.zenrivio.csp.internal.base.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zenrivio.csp.internal.base.Telemetry;
import com.zenrivio.csp.internal.base.device.DatabaseSetup;
import com.zenrivio.csp.internal.base.device.DeviceUtils;
import com.zenrivio.csp.internal.base.device.FileUtils;
import com.zenrivio.csp.internal.base.logging.LogManager;

import java.io.File;

public class CspDBOpenHelper extends SQLiteOpenHelper {

	private static final String TAG = CspDBOpenHelper.class.getSimpleName();

	private Context context;
	private String name;
	private int version;
	private String[] schema;

	public CspDBOpenHelper(Context context, String name, int version, String schema[]){
	 	super(context, name, null, version);
	 	this.context = context;
	 	this.name = name;
	 	this.version = version;
	 	this.schema = schema;
	}

	public int countTables(SQLiteDatabase db){
	 	int count = 0;
	 	if(db != null){
			Cursor c = db.rawQuery(DatabaseScripts.tableListQuery, null);
			if(c != null && !c.isClosed()){
				count = c.getCount();
				c.close();
			}
	 	}
	 	return count;
	}

	public void checkTableIntegrity(DbConnection connection) {
		//Integrity Check: Comparing DatabaseScripts tables Vs database tables
		if(connection != null){
			Telemetry telemetry = new Telemetry();
			try {
				telemetry.setEventContext("YOUR_TELEMETRY_INTERNAL_ID", "telemetry","coreapi",
										  "CspDBOpenHelper.performCSPDBTableIntegrityCheck");
				// DBTables matches this name against database file names such as core.db, and the
				// actual count is the number of rows returned by DatabaseScripts.tableListQuery.
				int queryCount = DBTables.getTableNames(this.name).size();
				int tableCount = countTables(connection.getDatabase());
				if(queryCount != tableCount){

					LogManager.error(TAG, "Table count mismatch in " + connection.getCategoryName() + " where query has " + queryCount + " tables and db has " + tableCount + " tables");
					telemetry.trackLog("Table count mismatch in " + connection.getCategoryName() + " where query has " + queryCount + " tables and db has " + tableCount + " tables", null);

					DatabaseUtils2.recoverDatabase(context, connection, telemetry);
				}
			}
			finally {
				// Runs even if recovery throws.
				telemetry.flush();
			}
		}
	}

	@Override
	public synchronized SQLiteDatabase getWritableDatabase() {
		File dbfile = context.getDatabasePath(this.name);
		// An existing file is opened read-write without going through super, so onCreate never
		// runs for it. After super creates a file, the current Unix time in seconds is passed to
		// DatabaseSetup.setSdkVersion.
		if(dbfile != null && dbfile.exists()) {
			return SQLiteDatabase.openDatabase(dbfile.getAbsolutePath(), null, SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
		}else{
			SQLiteDatabase db = super.getWritableDatabase();
			if(db != null) {				//database file created, record the creation time
				DatabaseSetup.setSdkVersion(String.valueOf(DeviceUtils.getUnixTimeSeconds()));
			}
			return db;
		}
	}

	@Override
	public void onCreate(SQLiteDatabase db) {//set the initial schema for the db
		try {
			if (schema != null && schema.length > 0) {
				for (String table : schema) {
					db.execSQL(table);
				}
			}
		}
		catch(Exception e){
			// With the file deleted, the next getWritableDatabase finds no file and runs creation
			// again; the exception is logged, not rethrown.
			FileUtils.deleteFile(context.getDatabasePath(this.name).getAbsolutePath());
			LogManager.error(TAG, "Exception in onCreate :" + e.getMessage());
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db,int oldVersion, int newVersion) {
	}
}
