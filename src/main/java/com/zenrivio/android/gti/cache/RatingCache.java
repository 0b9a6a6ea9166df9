/*
 * Keeps URL ratings in a SQLite table so repeated lookups can skip the network: getRating finds a
 * row by url or redirect url, and store or storeAll write RatingResult objects back as rows. A
 * single instance, created through getInstance, owns one writable database opened by DbHelper.
 * Every query and every save first deletes rows older than ttlDays or stamped in the future, and
 * each save also removes older rows for the same url and trims the oldest rows so the table stays
 * within maxRows. Categories are written with Arrays.toString and read back by parseIntArray, so
 * the two must agree on that text format.
 */
package com.zenrivio.android.gti.cache;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.android.gti.GtiContentType;
import com.zenrivio.android.gti.GtiRating;
import com.zenrivio.android.gti.query.RawRating;
import com.zenrivio.android.gti.report.IoUtils;
import com.zenrivio.android.gti.result.RatingResult;

import java.util.Arrays;
import java.util.Collection;

public class RatingCache {
	/**
	 * Static monitor held only by count(); the other database calls in this class run without it.
	 */
	private final static Object lock = new Object(); 
	/**
	 * Builds the statement CREATE INDEX IF NOT EXISTS url_rating_index ON url_rating (url); it
	 * speeds url lookups but is not unique, so it does not limit rows to one per url.
	 */
	private final static String indexSql = String.format(
			"CREATE INDEX IF NOT EXISTS %s_index ON %s (%s);"
			,
			"url_rating", "url_rating"
			, "url" );	
	private Context context = null;
	// AndroidSharedPrefence
	private SharedPreferences prefs = null;
	private SharedPreferences.Editor prefsEditor = null;
	private SQLiteDatabase database = null;
	private DbHelper dbHelper = null;
	/**
	 * Rows whose created_time is more than this many days old are purged; 3 days is 3 * 86400000 =
	 * 259200000 ms before now.
	 */
	private int ttlDays = 3;//days
	/**
	 * Upper bound on stored rows; saveRating trims the oldest rows before an insert would exceed
	 * it.
	 */
	private int maxRows = 1000;
	private static RatingCache instance = null;
	private RatingCache(Context context) {
		init(context);
	}
	private long insertRow(SQLiteDatabase db, ContentValues cv, String table){
		return db.insertWithOnConflict(table, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
	}
	/**
	 * Deletes the count rows with the smallest created_time, that is the oldest ones, by selecting
	 * their _id values in a subquery.
	 */
	private long trimRows(SQLiteDatabase db, String table, int count){
		String whereClause = "_id IN ( SELECT _id FROM " + table + " order by created_time ASC LIMIT "+String.valueOf(count)+")" ;
		return deleteRows(db, table, whereClause, null);
	}

	/**
	 * Any failure is logged and reported as 0 deleted rows, so callers carry on as if nothing
	 * matched.
	 */
	private long deleteRows(SQLiteDatabase db, String table, String whereClause, String[] whereArgs){
		long result = 0;
		try{
			result = db.delete(table, whereClause, whereArgs);
		}catch(Exception e){
			Log2.debug("DbCache","delete failed");
		}
		return result;
	}
	/**
	 * get Link Info from cursor
	 * @param c
	 * @return
	 */
	private GtiRating readRating(Cursor c) {
		// Columns are read by name, so the cursor must include every column listed in queryRating;
		// redirect_url becomes the reference and ip_geography the geo value.
		String ref = c.getString(c.getColumnIndex("redirect_url"));
		String url = c.getString(c.getColumnIndex("url"));
		RawRating rating = new RawRating(url);
		String geo = c.getString(c.getColumnIndex("ip_geography"));
		String categories = c.getString(c.getColumnIndex("categories"));
		int rep = c.getInt(c.getColumnIndex("rep"));
		long created = c.getLong(c.getColumnIndex("created_time"));
		rating.setCategories(parseIntArray(categories));
		rating.setReference(ref);
		rating.setGeo(geo);
		rating.setScore(rep);
		rating.setTimestamp(created);
		// Ratings served from this cache come back with the pending flag set.
		rating.setPendingFlag(true);
		return rating;	
	}

	/**
	 * get context info of a link
	 * @param url
	 * @return
	 */
	private GtiRating queryRating(String url) {
		Cursor c = null;
		try {
			long now = System.currentTimeMillis(); 
			// Purges before reading so a stale row is never returned: anything older than ttlDays,
			// or with a created_time later than now, is removed.
			String whereClause = "created_time<" + (now - ttlDays * 86400000L) + " or created_time>" + now;//delete expired rows
			database.delete("url_rating",whereClause,null);
			String fields[] = new String[] {
				"url",
				"redirect_url", "rep",
				"ip_geography" ,
				"categories",
				"created_time"};
			// The same value is bound twice so a match on either the stored url or its redirect
			// url counts as a hit; only the first matching row is used.
			String[] whereArgs = new String[]{url,url};
			c = database.query("url_rating", fields,"url=? or redirect_url=?", whereArgs, null, null,  null);
			if (c.moveToFirst()) {
				GtiRating rating = readRating(c);
				return rating;	
			}
		}catch(Exception e){
			Log2.debug("DbCache", "getContextInfo rating failed.");			
		} finally {
			IoUtils.closeQuietly(c);
		}
		return null;
	}
	/**
	 * Lazily creates the shared cache; the context from the first call is used and later contexts
	 * are ignored, and the synchronized method keeps two threads from creating two instances.
	 */
	public static synchronized RatingCache getInstance(Context context){
		if(instance==null) {
			instance = new RatingCache(context);
		}
		return instance;
	}
	
	/**
	 * The mapping mirrors readRating: description goes to redirect_url and host to ip_geography,
	 * while score, user flag and timestamp come from a RawRating cast, so info must be a
	 * RawRating.
	 */
	private void insertRating(SQLiteDatabase db, String table, RatingResult info) {
		ContentValues cv = new ContentValues();
		cv.put("url", info.getSource());
		cv.put("redirect_url", info.getDescription());
		cv.put("rep", ((RawRating)info).getScore()); 
		cv.put("ip_geography", info.getHost()	);
		// Arrays.toString gives text such as [3, 7], or null for a null array, which parseIntArray
		// turns back into the same ints or null.
		cv.put("categories", Arrays.toString(info.getCategories()));
		cv.put("ufg", ((RawRating)info).getUserFlag());
		cv.put("created_time", ((RawRating)info).getTimestamp());
		this.insertRow(db, cv, table);
	}

	/**
	 * Order matters: expired rows and any row with the same url are deleted first, then the table
	 * is trimmed, then the new row is inserted. An error at any step is logged and the rating is
	 * simply not cached.
	 */
	private void saveRating(RatingResult rating) {
		try{
			String url = rating.getSource();
			String ref = rating.getDescription();
			String[] whereArgs = new String[] { url };
			long now = System.currentTimeMillis();
			String whereClause = "created_time<" + (now - ttlDays * 86400000L) + " or created_time>" + now + " or url=?";
			deleteRows(database, "url_rating", whereClause.toString(), whereArgs);//delete expired rows
			//check the count 
			int count = instance.count();
			// Example: with maxRows 1000 and a count of 1000 after the deletes, 1001 - 1000 = 1
			// oldest row is removed, so the insert leaves 1000 rows.
			if(maxRows<count+1){
				trimRows(database, "url_rating", (count+1)-maxRows );
			}
			insertRating(database, "url_rating", rating);
		} catch (Exception e) {
			Log2.debug("DbCache", "getContextInfo rating failed.");
		} finally {
			IoUtils.closeQuietly((Object) null);
		}
	}
	/**
	 * Non-URL content types are never looked up and always yield null.
	 */
	private GtiRating lookupRating(String url, GtiContentType type) {
		GtiRating result = null;
		// Only URLs are cached
		if(GtiContentType.URL.equals(type)) {
			result = queryRating(url);
		}
		return result;
	}
	/**
	 * to initialize database & sharedpreferences
	 * @param context
	 */
	private void init(Context context) {
		// Holding the application context keeps this static singleton from retaining the caller's
		// component.
		this.context = context.getApplicationContext();
		dbHelper = new DbHelper(this.context, "gti_db");
		// Opening the writable database runs DbHelper.onCreate or onUpgrade when needed.
		database = dbHelper.getWritableDatabase();
		prefs = this.context.getSharedPreferences("cache_cfg", Context.MODE_PRIVATE);
		prefsEditor = prefs.edit();
		prefsEditor.apply();
	}
	/**
	 * Parses text written by Arrays.toString: brackets, spaces and the '|' and quote characters
	 * are stripped, then the rest is split on commas. Example: "[3, 7]" becomes "3,7" and then {3,
	 * 7}; "[]" becomes an empty array; the literal "null" gives null. A non-numeric item makes
	 * Integer.valueOf throw.
	 */
	private int[] parseIntArray(String valueString) {
		int[] result = null;
		if(!"null".equals(valueString)){
			String cleaned = valueString.trim().replaceAll("[\\[|\\]|' ']", "");
			String[] items = cleaned.isEmpty() ? new String[0] : cleaned.split(",");
			result = new int[items.length];
			for (int i = 0; i < items.length; i++) {
				int item = Integer.valueOf(items[i]);
				result[i] = item;
			}
		}
		return result;
	}
	/**
	 * Returns the number of cached rows, or 0 when the query fails or yields no row.
	 */
	public int count() {
		synchronized(lock) {
			Cursor c = null;
			try {
				c = database.rawQuery("SELECT COUNT(*) FROM "+"url_rating", null);
				if (c.moveToFirst()) {
					return c.getInt(0);
				}
			} catch (Exception e) {
				Log2.debug("DbCache", e.getMessage(), e);
			} finally {
				IoUtils.closeQuietly(c);
			}
			return 0;
		}
	}
	/**
	 * A null or empty url skips the lookup and returns null.
	 */
	public GtiRating getRating(String url, GtiContentType type) {
		GtiRating rating = null;
		//check the local database for any cached result
		if(!TextUtils.isEmpty(url)) {
			rating = lookupRating(url, type);
		}
		return rating;
	}

	/**
	 * Only RatingResult instances can be saved; any other GtiRating is ignored without error.
	 */
	public void store(GtiRating rating) {
		if (rating instanceof RatingResult) {
			saveRating((RatingResult) rating);
		}
	}
	/**
	 * Each rating is saved on its own, so every element repeats the expiry delete and the trim; a
	 * null or empty collection does nothing.
	 */
	public void storeAll(Collection<GtiRating> ratings) {
		if(ratings != null && !ratings.isEmpty()) {
			for(GtiRating rating : ratings) {
				if (rating instanceof RatingResult) {
					store(rating);
				}
			}
		}
	}




	/**
	 * Creates the url_rating table at schema version 2; on a version change the table is dropped
	 * and recreated, which discards every cached rating.
	 */
	private static class DbHelper extends SQLiteOpenHelper {
		public DbHelper(Context context, String dbName) {
			super(context.getApplicationContext(), dbName, null, 2);
		}

		/**
		 * create table if not exist
		 * @param db
		 */
		private void createTables(SQLiteDatabase db) {
			// url is required; rep, ufg and created_time default to 0, and a created_time of 0
			// falls before the ttlDays cutoff, so such a row is purged on the next query or save.
			db.execSQL("CREATE TABLE IF NOT EXISTS url_rating (_id INTEGER PRIMARY KEY autoincrement,"
					+ "url TEXT NOT NULL, redirect_url TEXT , rep INTEGER DEFAULT 0, ip_geography TEXT , categories TEXT , ufg INTEGER DEFAULT 0 , created_time LONG DEFAULT 0); ");
			db.execSQL(indexSql);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			createTables(db);
		}
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL("DROP TABLE IF EXISTS url_rating");
			db.execSQL("CREATE TABLE IF NOT EXISTS url_rating (_id INTEGER PRIMARY KEY autoincrement,"
					+ "url TEXT NOT NULL, redirect_url TEXT , rep INTEGER DEFAULT 0, ip_geography TEXT , categories TEXT , ufg INTEGER DEFAULT 0 , created_time LONG DEFAULT 0); ");
		}
	}

}
