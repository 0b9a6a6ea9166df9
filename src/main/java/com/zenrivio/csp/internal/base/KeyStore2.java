package com.zenrivio.csp.internal.base;

import android.content.Context;
import android.database.Cursor;

import com.zenrivio.csp.internal.base.database.CspDBFactory;
import com.zenrivio.csp.internal.base.database.DBCategory;
import com.zenrivio.csp.internal.base.database.DBTables;
import com.zenrivio.csp.internal.base.database.DbConnection;
import com.zenrivio.csp.internal.base.logging.LogManager;

import java.util.HashMap;

/**
 * Per-app key record read from tb_keystore. Instances are cached by app id once a load has
 * succeeded.
 */
public class KeyStore2
{
	private static final String TAG = KeyStore2.class.getSimpleName();


	
	private final String tableName = "tb_keystore";

	
	/**
	 * Defaults apply when the row leaves these columns null or empty.
	 */
	private int iterationCount = 1000;
	private int cycles = 6;
	
	
	/**
	 * Static and written by each constructor, so getInstance reads the result of the load it has
	 * just triggered.
	 */
	private static boolean loaded = false;
	
	private KeyStore2(Context context, String appId) {
		loaded = loadFromDb(context, appId);
	}
	/**
	 * app id
	 */
	private String appId;
	
	/**
	 * key data
	 */
	private String keyData;
	
	/**
	 * secret
	 */
	private String secret;

	/**
	 * salt
	 */
	private String salt;
	
	/**
	 * extra
	 */
	private String extra;

	/**
	 * label
	 */
	private String label;

	/**
	 * Map {key, Instance of KeyStore} 
	 */
	private static HashMap<String, KeyStore2> instances = new HashMap<String, KeyStore2>();

	/**
	 * Returns instance of KeyStore
	 * 
	 * @param context - Application Context
	 * @param appId - App Id
	 * @return Instance of KeyStore for the given App Id
	 */
	public static KeyStore2 getInstance(Context context,
			String appId) {
		KeyStore2 instance;
		// Failed loads are not cached and return null, so the next call for the same app id tries
		// the database again.
		if (instances.containsKey(appId)) {
			instance = instances.get(appId);
		} else {
			instance = new KeyStore2(context, appId);
			
			// put in map only if it is saved or loaded.
			if(loaded){
				instances.put(appId, instance);
			}
			else {
				instance = null;
			}
		}
		return instance;
	}

	
	
	/**
	 * Load the key object from db
	 * @param platform App Context
	 * @param appId App Id
	 */
	private boolean loadFromDb(Context platform, String appId) {

		Cursor cursor = null;
		DbConnection db = getTable(DBTables
				.getPrimaryCategory(tableName));
		
		try {
			if (!db.open(platform, true)) {
				// A database that cannot be opened fails the load, so the instance is not cached
				// and the next call tries again.
				return false;
			}

			cursor = db.query(
					"SELECT * from " + tableName + " WHERE " + "app_id" + "=?",
					new String[]{appId});

			if (!cursor.moveToFirst()) {
				// No row for the app id also counts as success, with empty fields.
				return true;
			}

			this.appId = appId;

			// Key data, secret and salt must be non-empty; if any is missing, the load fails and
			// getInstance returns null.
			this.keyData = cursor.getString(1);
			
			if(this.keyData == null || this.keyData.isEmpty()){
				return false;
			}
			
			
			
			this.secret = cursor.getString(2);
			if(this.secret == null || this.secret.isEmpty()){
				return false;
			}
			
			
			this.salt = cursor.getString(3);
			if(this.salt == null || this.salt.isEmpty()){
				return false;
			}
			
			String countStr = cursor.getString(4);
			if(countStr != null && !countStr.isEmpty()){
				// Non-numeric text throws here; the catch logs it and the load fails.
				this.iterationCount =  Integer.valueOf(countStr);
			}
			
			
			String cyclesStr = cursor.getString(5);
			if(cyclesStr != null && !cyclesStr.isEmpty()){
				this.cycles = Integer.valueOf(cyclesStr);
			}

			// Label and extra are optional and are normalised to empty strings.
			this.label = cursor.getString(6);
			if(this.label==null || this.label.isEmpty())
			{
				this.label = "";
			}

			this.extra = cursor.getString(7);
			if(this.extra == null || this.extra.isEmpty()){
				this.extra = "";
			}
			return true;

		} catch (Exception ex) {
			LogManager.error(TAG,"Exception in getDbValue : "+ex.getMessage());
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			// The cursor is closed and the connection released on every path, including the early
			// returns.
			db.release();
		}

		return false;
	}

	
	/** 
	 * Returns the respective table for given category 
	 * @param category DB category 
	 * @return DbConnection Negotiated table interface
	 */
	public DbConnection getTable(DBCategory category) {
		return CspDBFactory.getInstance().getDatabase(category);
	}

	
	
	/**
	 * Getter api for appid
	 * @return String appId
	 */
	public String getAppId() {
		return this.appId==null?"":this.appId;
	}

	/**
	 * Getter for key data
	 * @return String keyData
	 */
	public String getKeyData() {
		return this.keyData==null?"":this.keyData;
	}



	/**
	 * Getter for secret
	 * @return String secret
	 */
	public String getSecret() {
		return this.secret==null?"":this.secret;
	}

	/**
	 * Getter for iterationCount
	 * @return
	 */
	public int getIterationCount() {
		return iterationCount;
	}

	/**
	 * Getter for cycles
	 * @return
	 */
	public int getCycles() {
		return cycles;
	}

	/**
	 * Getter for extra
	 * @return String extra
	 */
	public String getExtra() {
		return this.extra==null?"":this.extra;
	}

	public String getLabel() {
		return this.label==null?"":this.label;
	}
}
