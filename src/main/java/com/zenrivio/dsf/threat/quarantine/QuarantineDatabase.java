/*
 * Keeps quarantine records in a SQLite table named tbl_quarantined inside the database "vsm.qrt",
 * with one row per package name. Every method opens the database, runs one query or statement and
 * closes it again. Exceptions are logged and swallowed, so a failure shows up as a null record, an
 * empty or shorter collection, or a silent no-op. QuarantineManager writes rows when an app is
 * quarantined and reads them when it loads and refreshes packages.
 */
package com.zenrivio.dsf.threat.quarantine;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.zenrivio.android.diagnostics.Log2;

import java.util.ArrayList;
import java.util.Collection;

final class QuarantineDatabase {
    private final class QuarantineDatabaseHelper extends SQLiteOpenHelper {
        public QuarantineDatabaseHelper(final Context context) {
            // Schema version 2; a file created at version 1 passes through onUpgrade when it is
            // opened.
            super(context, "vsm.qrt", null, 2);
        }

        @Override
		public void onCreate(final SQLiteDatabase database) {
            // pkg is the primary key, so the table holds at most one row per package.
            database.execSQL("CREATE TABLE IF NOT EXISTS tbl_quarantined (pkg TEXT NOT NULL PRIMARY KEY,"
				+ "threat_name TEXT NOT NULL, threat_type TEXT NOT NULL, "
				+ "threat_variant TEXT DEFAULT NULL, threat_path TEXT DEFAULT NULL, meta  TEXT DEFAULT NULL);");
        }
        
		@Override
		public void onUpgrade(final SQLiteDatabase database, final int oldVersion, final int newVersion) {
    		// Moving to version 2 drops and recreates the table, so rows stored under the earlier
    		// version are discarded rather than migrated.
    		if (2 == newVersion) {
    			database.execSQL("DROP TABLE IF EXISTS tbl_quarantined;");

    			database.execSQL("CREATE TABLE IF NOT EXISTS tbl_quarantined " +
						"(pkg TEXT NOT NULL PRIMARY KEY,threat_name TEXT NOT NULL, threat_type TEXT NOT NULL, " +
						"threat_variant TEXT DEFAULT NULL, threat_path TEXT DEFAULT NULL, meta  TEXT DEFAULT NULL);");
    		}
        }
    }
    
    /**
     * The projection used by both queries; readRecord finds each column by name, so the order here
     * does not matter.
     */
    private static final String[] COLUMNS = { "pkg", "threat_name", 
        "threat_type", "threat_variant", "threat_path", "meta" };

    private final QuarantineDatabaseHelper helper;

    public QuarantineDatabase(final Context context) {
        this.helper = new QuarantineDatabaseHelper(context);
    }

    /**
     * Copies the current row into a new record by column name; meta is read as text, matching its
     * TEXT column.
     */
    private static QuarantineManager.QuarantineRecord readRecord(
        final Cursor cursor) {
        final QuarantineManager.QuarantineRecord record = new QuarantineManager.QuarantineRecord();

        record.packageName = cursor.getString(cursor.getColumnIndex("pkg"));

        record.threatName = cursor.getString(cursor
            .getColumnIndex("threat_name"));
        record.threatType = cursor.getString(cursor
            .getColumnIndex("threat_type"));
        record.threatVariant = cursor.getString(cursor
            .getColumnIndex("threat_variant"));
        record.threatPath = cursor.getString(cursor
            .getColumnIndex("threat_path"));
        record.meta = cursor.getString(cursor
                .getColumnIndex("meta"));

        return record;
    }

    /**
     * Looks up one package, passing the name as a bound argument. Returns null when no row
     * matches, or when the query or parsing throws.
     */
    public QuarantineManager.QuarantineRecord getRecord(final String packageName) {
        Cursor cursor = null;
        QuarantineManager.QuarantineRecord record = null;
        final SQLiteDatabase database = this.helper.getReadableDatabase();

        try {
			cursor = database.query("tbl_quarantined", COLUMNS, "pkg = ?", //$NON-NLS-1$
				new String[] { packageName }, null, null, null);

			// From the initial position before the first row, moveToNext lands on the first match;
			// the primary key means there is at most one.
			if (cursor.moveToNext()){
                try {
                    record = readRecord(cursor);
                } catch (final Exception e) {
                    if (Log2.isLoggable("QuarantinedDatabase", Log.DEBUG)) //$NON-NLS-1$
                        Log2.debug("QuarantinedDatabase", "getRecords(), parser: " + cursor.toString(), e); //$NON-NLS-1$ //$NON-NLS-2$
                }
            }
        } catch (final Exception e) {
            Log2.debug("QuarantinedDatabase","getRecords()", e); //$NON-NLS-1$ //$NON-NLS-2$
        }
        finally {
            // The cursor is closed in finally, whether or not reading succeeded, before the
            // database is closed below.
            if (cursor != null)
                cursor.close();
        }
        database.close();
        return record;
    }

    /**
     * Returns every stored row. A row that fails to parse is logged and skipped, so the collection
     * can be shorter than the table; if the query itself fails, whatever was read so far is
     * returned.
     */
    public Collection<QuarantineManager.QuarantineRecord> getRecords2() {
        final Collection<QuarantineManager.QuarantineRecord> records = new ArrayList<QuarantineManager.QuarantineRecord>();
        Cursor cursor = null;

        final SQLiteDatabase database = this.helper.getReadableDatabase();

        try {
			cursor = database.query("tbl_quarantined", COLUMNS, null, //$NON-NLS-1$
                null, null, null, null);

            while (cursor.moveToNext()) {
                try {
                    records.add(readRecord(cursor));
                } catch (final Exception e) {
                    if (Log2.isLoggable("QuarantinedDatabase", Log.DEBUG)) //$NON-NLS-1$
						Log2.debug("QuarantinedDatabase", "getRecords(), parser: " + cursor.toString(), e); //$NON-NLS-1$ //$NON-NLS-2$
                }
            }
        } catch (final Exception e) {
            Log2.debug("QuarantinedDatabase","getRecords()", e); //$NON-NLS-1$ //$NON-NLS-2$
        }
        finally {
            if (cursor != null)
                cursor.close();
        }

        database.close();

        return records;
    }

    /**
     * Inserts with CONFLICT_IGNORE: if the package already has a row, that row stays unchanged and
     * the new values are dropped. For example, quarantining the same package twice keeps the first
     * threat details.
     */
    public void addRecord(final QuarantineManager.QuarantineRecord record) {
        final SQLiteDatabase database = this.helper.getWritableDatabase();

        try {
            final ContentValues values = new ContentValues();

            values.put("pkg", record.packageName); //$NON-NLS-1$
            values.put("threat_name", record.threatName); //$NON-NLS-1$
            values.put("threat_type", record.threatType); //$NON-NLS-1$
            values.put("threat_variant", record.threatVariant); //$NON-NLS-1$
            values.put("threat_path", record.threatPath); //$NON-NLS-1$
            // When meta is null it is simply not put, so the column falls back to its DEFAULT
            // NULL.
            if(record.meta != null)
                values.put("meta", record.meta); //$NON-NLS-1$

            database.insertWithOnConflict("tbl_quarantined", null, values, SQLiteDatabase.CONFLICT_IGNORE); //$NON-NLS-1$
        } catch (final Exception e) {
			if (Log2.isLoggable("QuarantinedDatabase", Log.DEBUG)) //$NON-NLS-1$ 
                Log2.debug("QuarantinedDatabase", "addRecord(" + record + ")", e); //$NON-NLS-1$ //$NON-NLS-2$
        }

        database.close();
    }

    /**
     * Deleting a package that has no row changes nothing.
     */
    public void deleteRecord(final String packageName) {
        final SQLiteDatabase database = this.helper.getWritableDatabase();

        try {
            database.delete("tbl_quarantined", "pkg = ?", new String[] { //$NON-NLS-1$ //$NON-NLS-2$
                packageName });
        } catch (final Exception e) {
			if (Log2.isLoggable("QuarantinedDatabase", Log.DEBUG)) //$NON-NLS-1$ 
                Log2.debug("QuarantinedDatabase", "deleteRecord(" + packageName + ")", e); //$NON-NLS-1$ //$NON-NLS-2$
        }
        database.close();
    }
}
