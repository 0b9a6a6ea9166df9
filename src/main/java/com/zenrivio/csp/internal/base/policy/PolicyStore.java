/*
 * Persists per-app policies in the tb_policy table, with a StringListCache in front of the primary
 * database. storePolicy upserts config, last retrieval time and etag into every database category
 * that holds the table, then caches the same three values. loadPolicy reads the cache or the
 * primary database, parses the config into PolicyData, fills in a default expiry when needed and
 * marks the result expired. getAllAppIds and loadParams query the primary database directly.
 */
package com.zenrivio.csp.internal.base.policy;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.zenrivio.csp.internal.base.database.CspDBFactory;
import com.zenrivio.csp.internal.base.database.DBCategory;
import com.zenrivio.csp.internal.base.database.DBTables;
import com.zenrivio.csp.internal.base.database.DbConnection;
import com.zenrivio.csp.internal.base.database.StringListCache;
import com.zenrivio.csp.internal.base.device.DeviceUtils;
import com.zenrivio.csp.internal.base.logging.LogManager;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

public class PolicyStore {
	private static final String TAG = PolicyStore.class.getSimpleName();
	/**
	 * Static and fair: serializes policy writes across all PolicyStore instances. The read methods
	 * do not take it.
	 */
	private static final ReentrantLock DB_LOCK = new ReentrantLock(true);
	private Context context;
	private StringListCache databaseManager;

	public PolicyStore(Context context) {
		this.context = context;
		databaseManager = StringListCache.getInstance();
	}

	/**
	 * Returns true if the write succeeded in at least one category. A category whose open fails or
	 * that throws is logged and skipped, and the loop moves on to the next one.
	 */
	private boolean storeToDatabase(String appid, ContentValues val) {
		boolean noError = false;
		DBCategory[] dbCatArr = DBTables.getCategoriesForTable("tb_policy").toArray(new DBCategory[0]);
		DbConnection dbHelper;
		for (DBCategory dbCat : dbCatArr) {
			dbHelper = getDatabaseHelper(dbCat);
			DB_LOCK.lock();
			try {
				if (dbHelper.open(context, true)) {

					long rowsAffected = dbHelper.update("tb_policy", val, "appId = ?",
							new String[] { appid });

					// No row was updated, so this app has no row yet and one is inserted.
					if (rowsAffected <= 0) {
						rowsAffected = dbHelper.insert("tb_policy", val);
					}
					if (rowsAffected > 0) {
						noError = true;
					}
				} else {
					LogManager.error(TAG, "Failed to open database while storing policy");
				}
			} catch (Exception ex) {
				LogManager.error(TAG, "Exception in storeToCoreDatabase : " + ex.getMessage());
			} finally {
				dbHelper.release();
				DB_LOCK.unlock();
			}
		}
		return noError;
	}

	public DbConnection getDatabaseHelper(DBCategory dbCategory) {
		return CspDBFactory.getInstance().getDatabase(dbCategory);
	}

	/**
	 * Returns null when the database cannot be opened, when no valid three-value record exists, or
	 * when the stored config does not parse.
	 */
	public PolicyResult loadPolicy(String appId) {
		ArrayList<String> policyconfig = null;

		PolicyResult result = null;

		DbConnection dbHelper = getDatabaseHelper(DBTables.getPrimaryCategory("tb_policy"));
		boolean retrievedFromDB = false;

		policyconfig = databaseManager.getList("tb_policy", appId);

		// policyconfig policy will be null if its not there in hash map. in any case if in hashmap list is
		// empty and size is o, consider it as not there in DB so reload.
		if (policyconfig == null || policyconfig.size() == 0) {
			retrievedFromDB = true;
			try {
				if (dbHelper.open(context, true)) {
					String query = "SELECT config, lastRetrievalTime, etag FROM tb_policy WHERE appid = ?";
					policyconfig = dbHelper.queryStrings(query, new String[] { appId });
				} else {
					LogManager.error(TAG, "Failed to open database for retrieving policy");
					return null;
				}
			} catch (Exception ex) {
				LogManager.error(TAG, "Exception in get : " + ex.getMessage());
			} finally {
				dbHelper.release();
			}
		}

		// Needs exactly three values (config, lastRetrievalTime, etag), in the order of the query
		// above and of storePolicy's cached list.
		if (policyconfig != null && policyconfig.size() == 3) {

			if (retrievedFromDB) {
				// Only values read from the database are put back into the cache; cache hits are
				// not rewritten.
				databaseManager.putList("tb_policy", appId, policyconfig);
			}

			String tmpPolicy = policyconfig.get(0);
			PolicyData data = newPolicyData();
			if (data.loadFromJson(tmpPolicy)) {
				String lastRetrievalTime = policyconfig.get(1);

				long currentTime = DeviceUtils.getUnixTimeSeconds();
				LogManager.debug(TAG, "Current Time is : " + currentTime
						+ " and lastRetrieval Time is :" + lastRetrievalTime);
				result = newPolicy(appId, policyconfig.get(0), data, lastRetrievalTime);

				result.setEtag(policyconfig.get(2));
				// A negative expiry is replaced by the expiry of the app's default policy, unless
				// the default-policy check accepts this policy data.
				if (data.getParams().getExpiry() < 0
						&& !new CoreAppIdChecker().isDefaultPolicyValid(data)) {
					int expiry = new CoreAppIdChecker().lookupDefaultPolicy(appId).getParams().getExpiry();
					data.getParams().setExpiry(expiry);
					LogManager.debug(TAG, "Filling default policy expiry,as it is zero for appid="
							+ appId);
				}
				// Times are in seconds. Example: retrieved at 1000 with expiry 3600, the policy is
				// expired from time 4600 on.
				if (currentTime >= Long.valueOf(lastRetrievalTime) + data.getParams().getExpiry()) {
					LogManager.error(TAG, String.format("Policy for app %s has expired", appId));
					// Expired results are still returned, flagged, so the caller decides whether
					// to refresh.
					result.setExpired(true);
				}
			} else {
				LogManager.error(TAG, String.format("Policy in database for app %s could not be loaded", appId));
			}
		}

		return result;
	}

	public PolicyResult newPolicy(String appId, String policyString, PolicyData pData, String lastRetrievalTime) {
		return new PolicyResult(appId, policyString, pData, lastRetrievalTime);
	}

	/**
	 * Returns an empty list when the database cannot be opened, and a partial list if an exception
	 * occurs while reading rows.
	 */
	public ArrayList<String> getAllAppIds() {
		ArrayList<String> appIds = new ArrayList<>();
		DbConnection dbHelper = getDatabaseHelper(DBTables.getPrimaryCategory("tb_policy"));
		try {
			if (dbHelper.open(context, true)) {
				String query = "SELECT appid FROM tb_policy";
				Cursor cr = dbHelper.query(query, (String[]) null);
				if (cr.moveToFirst()) {
					do {
						String appId = cr.getString(0);
						LogManager.debug(TAG, "Adding appId" + appId);
						appIds.add(appId);
					} while (cr.moveToNext());
				}

			} else {
				LogManager.error(TAG, "Failed to open database while storing policy");
				return appIds;
			}
		} catch (Exception ex) {
			LogManager.error(TAG, "Exception in Store : " + ex.getMessage());
		} finally {
			dbHelper.release();
		}
		return appIds;

	}

	public boolean storePolicy(String appId, String policyString, String lastSyncTime, String etag) {
		boolean res = false;
		if (appId == null || appId.isEmpty()) {
			LogManager.error(TAG, "AppID passed to policy store is empty");
		} else {
			ContentValues val = new ContentValues();
			val.put("appId", appId);
			val.put("config", policyString);
			val.put("lastRetrievalTime", lastSyncTime);
			// A null etag is stored as an empty string in the database, while the cached list
			// below holds etag unchanged.
			val.put("etag", etag == null ? "" : etag);

			// The cache is updated only after at least one database write has succeeded.
			if (storeToDatabase(appId, val)) {
				ArrayList<String> dbValues = new ArrayList<>();
				dbValues.add(policyString);
				dbValues.add(lastSyncTime);
				dbValues.add(etag);
				databaseManager.putList("tb_policy", appId, dbValues);
				res = true;
			}
		}

		return res;
	}

	/**
	 * Returns null for an empty app id, a missing row, unparsable params or any exception; the
	 * cursor is closed in every case.
	 */
	public PolicyParams loadParams(String appId) {
		PolicyParams params = null;
		if (appId == null || appId.isEmpty()) {
			LogManager.error(TAG, "AppID or policy passed to policy store is empty");
		} else {
			Cursor cr = null;
			DbConnection dbHelper = getDatabaseHelper(DBTables.getPrimaryCategory("tb_policy"));
			try {
				if (dbHelper.open(context, true)) {
					String query = "SELECT params FROM tb_policy WHERE appid = ?";
					cr = dbHelper.query(query, new String[] { appId });

					if (cr.moveToFirst()) {

						String policyParams = cr.getString(0);
						LogManager.debug(TAG, String.format("For appid=%s params=%s", appId, policyParams));
						PolicyParams tmpPolicyData = newParams();
						if (tmpPolicyData.loadFromJson(policyParams)) {
							params = tmpPolicyData;
						}

					}

				} else {
					LogManager.error(TAG, "Failed to open database while storing policy");
				}
			} catch (Exception ex) {
				LogManager.error(TAG, "Exception in Store : " + ex.getMessage());
			} finally {
				if (cr != null && !cr.isClosed()) {
					cr.close();
				}

				dbHelper.release();
			}

		}

		return params;

	}

	/**
	 * Factory for the PolicyData that loadPolicy parses into.
	 */
	public PolicyData newPolicyData() {
		return new PolicyData();
	}

	public PolicyParams newParams() {
		return new PolicyParams();
	}
}
