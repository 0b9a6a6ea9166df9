/*
 * Contract for a category database connection. DatabaseUtils2 calls open and release around each
 * use, uses getDatabase for direct SQLite reads and inserts, and matches getCategoryName against
 * DBCategory names and database paths.
 */
package com.zenrivio.csp.internal.base.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

/**
 * Interface implemented for creating DbConnection with the DB 
 * 
 */

public interface DbConnection 
{
	/**
	 * DatabaseUtils2 checks the boolean result only in mergeCategory, where false skips the merge.
	 */
	public boolean open(Context context, boolean isWriteEnabled);
	public boolean release();
	public void execSql(String query,String[] selectionArgs);
	public Cursor query(String query,String[] selectionArgs);
	public long delete(String tableName, String whereClause, String[] whereArgs);
	public void reset(Context context);
	public String getCategoryName();
	public void deleteDatabase(Context context);
	public ArrayList<String> queryStrings(String query,String[] selectionArgs);
	public long update(String tableName,ContentValues values, String whereClause, String[] whereArgs);
	public long insert(String tableName,ContentValues values);
	public long replace(String tableName,ContentValues values);	
	public SQLiteDatabase getDatabase();
}
