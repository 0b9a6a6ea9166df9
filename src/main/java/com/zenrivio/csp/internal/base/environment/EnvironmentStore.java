/*
 * Stores a single environment string in the tb_environment table. readEnvironment returns the
 * first row's env value, or an empty string when the database cannot be opened, no row exists, or
 * an exception occurs. getEnvironment reports an empty value as ".". setEnvironment inserts only
 * when nothing is stored yet. getEnvironmentBase returns the text before the first dot. Each read
 * or write takes a connection from CspDBFactory and releases it in a finally block.
 */
package com.zenrivio.csp.internal.base.environment;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.zenrivio.csp.internal.base.database.CspDBFactory;
import com.zenrivio.csp.internal.base.database.DBCategory;
import com.zenrivio.csp.internal.base.database.DBTables;
import com.zenrivio.csp.internal.base.database.DbConnection;
import com.zenrivio.csp.internal.base.logging.LogManager;

/**
 * Common Code to Render Environment Data
 */
public class EnvironmentStore {


	private Context context;
	private static final String tag = EnvironmentStore.class.getSimpleName();
	public EnvironmentStore(Context context) {
		this.context = context;
	}

	public ContentValues newContentValues()
	{
		return new ContentValues();
	}
	
	private String readEnvironment()
	{
		Cursor cursor = null;
		String envValue = "";
		DbConnection db = getConnection(DBTables.getPrimaryCategory("tb_environment"));
		try{
				// The connection is released in finally even when open returns false.
				if (db.open(context, true)) {	
					cursor = db.query("SELECT env from tb_environment", null);
					if (cursor.moveToFirst()) {
						envValue = cursor.getString(0);
					}
				}
		}catch (Exception e) {
			LogManager.error(tag, "Exception in getDbValue : " + e.getMessage());
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			db.release();
		}
		return envValue;
	}
	
	public DbConnection getConnection(DBCategory category){
		return CspDBFactory.getInstance().getDatabase(category);
	}
	
	public String getEnvironment() {
			
			String env_value = readEnvironment();
			// An empty read, whether from no row or from a failure, is reported as ".".
			if(env_value.isEmpty())
				env_value = ".";
			
			return env_value;
	}
	
	public boolean setEnvironment(String env_val) {
		
			// Null and empty both become ".", so storing either later gives getEnvironmentBase an
			// empty result.
			if(env_val == null)
				env_val = ".";
			
			if (env_val.isEmpty())
				env_val = ".";
	
			LogManager.debug(tag, "Setting Environment to: " + env_val);
			
			String existEnv = readEnvironment();
			
			if (!existEnv.isEmpty()) {
	
				// Case-insensitive: stored "Prod" and requested "prod" return true without
				// writing.
				if (existEnv.compareToIgnoreCase(env_val) == 0) {
					LogManager.debug(tag, "Environment was previously set to : "  + env_val);
					return true;
				}

				// A different value is refused; once stored, the value can't be changed through
				// this class.
				LogManager.debug(tag, "Upgrade not possible for " + env_val + ", already environment was set to : "  + existEnv);
				return false;
			}
			else
			{
	
			DbConnection db = getConnection(DBTables.getPrimaryCategory("tb_environment"));
			try{
				if (db.open(context, true)) {

					ContentValues values = newContentValues();
					values.put("env", env_val);
					long rowid = db.insert("tb_environment", values);
					// insert gives a positive row id on success; any other result falls through to
					// the failure log and returns false.
					if (rowid > 0) {
						
						LogManager.debug(tag, "Setting Environment was succesfully, Set Env : " + env_val);
						return true;
					}
	
				} else {
					// The finally block still releases the connection before this return.
					return false;
				}
			}catch (Exception e) {

				LogManager.error(tag, "Exception in setEnvironment : " + e.getMessage());

			} finally {
				db.release();
			}

			LogManager.debug(tag, "Failed to set env : " + env_val);
			return false;

			}
	
		}
	
	
	/**
	 * Get the part of the environment value before the first dot
	 * @return the environment base, or an empty string
	 */
	public String getEnvironmentBase()
	{
		String envBase = "";
		String env_value = readEnvironment();
		if (!env_value.isEmpty())
		{
			if (env_value.compareTo(".") != 0)
			{
				// "prod.eu" gives "prod". A value starting with a dot, such as ".x", gives an
				// empty first part. The exact value "." is excluded above and returns an empty
				// string.
				String []lst = env_value.split("\\.");
				if (lst.length > 0)
				{
					envBase = lst[0];
				}
			}				
		}
		
		return envBase;
	}
	
}
