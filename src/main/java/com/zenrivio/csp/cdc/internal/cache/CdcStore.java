package com.zenrivio.csp.cdc.internal.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.zenrivio.csp.internal.base.database.CspDBFactory;
import com.zenrivio.csp.internal.base.database.DBCategory;
import com.zenrivio.csp.internal.base.database.DBTables;
import com.zenrivio.csp.internal.base.database.DbConnection;
import com.zenrivio.csp.internal.base.logging.LogManager;

/*
 * Local store for cached service data, backed by the tb_cdcstore table.
 */
public class CdcStore {

	/**
	 * The fields mirror the tb_cdcstore columns. appId and svcName are only set by load.
	 */
	private String appId;
	private String svcName; 
	private String svcData; 
	private String action;
	private String initParams;
	private long ttl=0;
	private int refreshInterval =0;
	private boolean protectedFlag = false;
	private Context context = null;

	private static final String TABLE_NAME = "tb_cdcstore";

	public CdcStore(Context context) {
		this.context = context;
	}

	public String getSvcName() {
		// The getters return "" instead of null, so callers never see null from them.
		return svcName==null?"":svcName;
	}

	public void setRefreshInterval(int interval) {
		this.refreshInterval = interval;
	}

	public void setTtl(long ttl) {
		this.ttl = ttl;
	}

	public void setSvcData(String svcData) {
		this.svcData = svcData;
	}

	public String getSvcData() {
		return svcData==null?"":svcData;
	}

	public void setProtected(boolean protectedFlag) {
		this.protectedFlag = protectedFlag;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public void setInitParams(String initParams) {
		this.initParams = initParams;
	}

	public String getInitParams() {
		return initParams==null?"":initParams;
	}

	public long getTtl() {
		return ttl;
	}

	public boolean isProtected() {
		return protectedFlag;
	}


	/**
     * Create values to be used to Store data
     * @return Generated ContentValue instance
     */
	public ContentValues createValues()
	{
		ContentValues cv = new ContentValues();
		return cv;
	}

    /**
     * Performs Store operation: replaces the row, inserting it if the replace did not succeed
     * @return Returns true on successful store operation.
     */
	public boolean store(String appID, String svcName) 
	{
		boolean result = false;
		// The connection is released in finally on every path, including when open fails or an
		// exception is thrown.
		DbConnection db = getTable(DBTables.getPrimaryCategory(TABLE_NAME));
		try
		{
			if (db.open(context, true))
			{
				ContentValues cv = createValues();

				// The row key is appID and svcName joined with no separator, so "ab"+"c" and
				// "a"+"bc" both give the key "abc".
				cv.put("app_id_svc_name",appID+svcName);
				cv.put("svc_data",svcData);
				cv.put("action",action);
				cv.put("init_params",initParams);
				cv.put("ttl",ttl);
				cv.put("refresh_interval",refreshInterval);
				// The flag is stored as the text "true" or "false"; load treats only "true" as
				// set.
				cv.put("protected",String.valueOf(protectedFlag));

				// Replace is tried first. A result of 0 or less falls back to a plain insert, and
				// only a positive row id counts as success.
				long lRet = db.replace(TABLE_NAME, cv);
				if(lRet <= 0) {
					lRet = db.insert(TABLE_NAME, cv);
				}

				if(lRet > 0) {
					result = true;
				}
			}
		}
		catch (Exception e)
		{
			// Exceptions are logged and store returns false.
			LogManager.error("CdcStore", "Exception in Store : "+e.getMessage());
		}
		finally
		{
			db.release();
		}
		return result;
	}

    /**
     * Performs Delete operation for the given Application ID and Service Name
     * @return Returns true on successful delete operation.
     */
	public boolean remove(String appID, String svcName) 
	{
		boolean result = false;
		DbConnection db = getTable(DBTables.getPrimaryCategory(TABLE_NAME));
		try
		{
			if (db.open(context, true))
			{
				// The key must be built exactly as in store for the delete to match.
				String[] args = {appID+svcName};
				String where = "app_id_svc_name = ?";
				long lRet = db.delete(TABLE_NAME, where, args);

				// Returns false when no row matched as well as on error.
				if(lRet > 0) {
					result = true;
				}
			}
		}
		catch (Exception e)
		{
			LogManager.error("CdcStore", "Exception in delete : "+e.getMessage());
		}
		finally
		{
			db.release();
		}
		return result;
	}

    /**
     * Gets table object
     * 
	 * @param tableName - Table category
     * 
     * @return Returns the database connection for the table.
     */
	public DbConnection getTable(DBCategory tableName) 
	{
		return CspDBFactory.getInstance().getDatabase(tableName);
	}

    /**
     * Load data for a given Application ID and Service Name
     * 
	 * @param appId - Application id
	 * @param name - Service name
     * 
     * @return Returns true on successful load.
     */
	public boolean load(String appId, String name)
	{
		boolean result = false;
		DbConnection db = getTable(DBTables.getPrimaryCategory(TABLE_NAME));
		String  query = "SELECT svc_data, action, init_params, ttl, refresh_interval, protected FROM "+TABLE_NAME+" WHERE app_id_svc_name=?;";
		Cursor cursor = null;
		try {
			if (db.open(context, true))
			{
				String [] args = {appId+name};
				cursor = db.query(query, args);

				// Each matching row overwrites the fields, so the last one wins. With no match the
				// fields are left untouched and load returns false.
				if(cursor.moveToFirst())
				{
					do {
						this.appId = appId;
						this.svcName = name;
						this.svcData = cursor.getString(0);
						this.action = cursor.getString(1);
						this.initParams = cursor.getString(2);
						// A null or non-numeric ttl or refresh_interval throws here. That
						// exception is logged and load returns false, with some fields possibly
						// already overwritten.
						this.ttl = Long.valueOf(cursor.getString(3));
						this.refreshInterval = Integer.valueOf(cursor.getString(4));
						this.protectedFlag = (cursor.getString(5).compareTo("true")==0);
						result = true;
					}while(cursor.moveToNext());
				}
			}
		}
		catch (Exception e)
		{
			LogManager.error("CdcStore", "Exception in get : "+e.getMessage());
		}
		finally
		{
			if(cursor != null && !cursor.isClosed())
			{
				cursor.close();
			}
			db.release();
		}
		return result;
	}
}
