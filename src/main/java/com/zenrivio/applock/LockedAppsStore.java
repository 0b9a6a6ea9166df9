/*
 * Persists locked package names in one SQLite table, LockedApps, which has a package column and
 * uses SQLite's implicit rowid as each row's identity. Each method synchronizes on the helper,
 * opens the database, does one operation and closes the helper, so no connection is held between
 * calls. Rows map to LockedApp objects by row id, which is how removals find their row.
 */
package com.zenrivio.applock;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zenrivio.android.diagnostics.Log2;

import java.util.Collection;
import java.util.LinkedList;

/**
 * Database access class for locked application table
 */

final class LockedAppsStore {
    private final SQLiteOpenHelper dbHelper;

    public LockedAppsStore(Context context) {
        dbHelper = new LockedAppsHelper(context, "lockedapplications");
    }

    /**
     * Helper class to create tables
     */
    private static class LockedAppsHelper extends SQLiteOpenHelper {
        public LockedAppsHelper(Context context, String name) {
            // The database version is 3, and the table is created in onCreate with CREATE TABLE IF
            // NOT EXISTS.
            super(context.getApplicationContext(), name, null, 3);

        }

        protected void createTable(SQLiteDatabase db) {
            String query = "CREATE TABLE IF NOT EXISTS LockedApps (package TEXT);";
            db.execSQL(query);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            createTable(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    public Collection<LockedApp> loadLockedApps() {
        Collection<LockedApp> lockedPackages = new LinkedList<LockedApp>();
        synchronized (dbHelper) {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            try {
                // rowid is selected explicitly because the table declares no key column. It
                // becomes LockedApp.rowId for later deletes.
                Cursor cursor = db.rawQuery("SELECT rowid, package FROM LockedApps", null);
                try {
                    int idColumn = cursor.getColumnIndex("rowid");
                    int packageColumn = cursor.getColumnIndex("package");
                    while (cursor.moveToNext()) {
                        // A bad row is logged and skipped, so one unreadable package doesn't drop
                        // the rest of the load.
                        try {
                            String packageName = cursor.getString(packageColumn);
                            long rowId = cursor.getLong(idColumn);
                            lockedPackages.add(new LockedApp(packageName, rowId));
                        } catch (Exception ex) {
                            Log2.warn("AppLockDB", "Load Apps error", ex);
                        }
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            } catch (Exception ex) {
                // A query failure is logged and the method returns whatever was collected so far,
                // possibly empty. The helper is closed whether or not the query succeeded.
                Log2.warn("AppLockDB", "Query Apps error", ex);
            }
            dbHelper.close();
        }
        return lockedPackages;
    }

    public void addLockedApp(LockedApp entry) {
        synchronized (dbHelper) {
            ContentValues values = new ContentValues();
            values.put("package", entry.packageName);
            SQLiteDatabase db = dbHelper
                    .getWritableDatabase();
            // insert returns the new rowid, or -1 on failure, and removeLockedApp treats -1 as
            // nothing to delete.
            entry.rowId = db.insert("LockedApps", null,
                    values);
            dbHelper.close();
        }
    }

    public void clearLockedApps() {
        synchronized (dbHelper) {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            // A null where clause deletes every row.
            db.delete("LockedApps", null, null);
            dbHelper.close();
        }
    }

    public void removeLockedApp(LockedApp entry) {
        if (-1 != entry.rowId) {
            synchronized (dbHelper) {
                SQLiteDatabase db = dbHelper
                        .getWritableDatabase();
                // Deletes by rowid, so two rows holding the same package are removed one entry at
                // a time.
                String where = "rowid = " + entry.rowId;
                db.delete("LockedApps", where, null);
                dbHelper.close();
            }
        }
    }
}
