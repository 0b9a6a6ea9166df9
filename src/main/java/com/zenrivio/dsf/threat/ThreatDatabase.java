/*
 * Stores Threat objects in a SQLite table named threat and reads them back as ThreatRecord pairs
 * of row id and threat. Each write method (insert, clear, delete, update) opens the writable
 * database, runs one statement and closes it again. Reading works like an iterator: call
 * openCursor, then hasNext and next until hasNext is false, then closeCursor. One ThreatCursor is
 * held at a time in the cursor field, and it keeps its own readable database open until closeAll
 * runs.
 */
package com.zenrivio.dsf.threat;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zenrivio.dsf.scan.core.Threat;

/**
 * Internal class to store threat into database.
 */
class ThreatDatabase {
    /**
     * Wraps one readable database and a cursor over every row of the table. Column indexes are
     * looked up once here, so readRecord does not search by name for each row. It is an inner
     * class so it can reach the enclosing helper.
     */
    private class ThreatCursor {
        private final SQLiteDatabase database;
        private final Cursor cursor;

        private final int rowIdColumn;

        private final int contentTypeColumn;
        private final int contentIdColumn;

        private final int threatTypeColumn;
        private final int threatNameColumn;
        private final int threatVariantColumn;
        private final int threatPathColumn;
        private final int threatWeightColumn;
        private final int hostObjNameColumn;

        private final int metaColumn;

        public ThreatCursor() {
            this.database = ThreatDatabase.this.helper
                .getReadableDatabase();
            this.cursor = this.database.rawQuery(
                "SELECT * FROM threat", null);

            // Puts the cursor on the first row; on an empty table the cursor is already after the
            // last row, so hasRecords is false straight away.
            this.cursor.moveToFirst();

            // rowid is the declared INTEGER PRIMARY KEY, so SELECT * returns it as a normal named
            // column.
            this.rowIdColumn = this.cursor.getColumnIndex("rowid");

            this.contentTypeColumn = this.cursor
                .getColumnIndex("content_type");
            this.contentIdColumn = this.cursor
                .getColumnIndex("content_id");

            this.threatTypeColumn = this.cursor
                .getColumnIndex("threat_type");
            this.threatNameColumn = this.cursor
                .getColumnIndex("threat_name");
            this.threatVariantColumn = this.cursor
                .getColumnIndex("threat_variant");
            this.threatPathColumn = this.cursor
                .getColumnIndex("threat_path");
            this.threatWeightColumn = this.cursor
            	.getColumnIndex("threat_weight");
            this.hostObjNameColumn = this.cursor
            	.getColumnIndex("threat_host_obj_name");

            this.metaColumn = this.cursor.getColumnIndex("meta");
        }

        /**
         * True while the cursor sits on a row that readRecord has not yet consumed.
         */
        public boolean hasRecords() {
            return !this.cursor.isAfterLast();
        }

        /**
         * Reads the current row into a Threat, then moves to the next row; returns null once every
         * row has been read, so callers can also loop until null.
         */
        public ThreatRecord readRecord() {
            if (this.cursor.isAfterLast()) {
                return null;
            }

            final long rowId = this.cursor.getLong(this.rowIdColumn);

            final String contentType = this.cursor
                .getString(this.contentTypeColumn);
            final String contentId = this.cursor
                .getString(this.contentIdColumn);
            final String threatType = this.cursor
                .getString(this.threatTypeColumn);
            final String threatName = this.cursor
                .getString(this.threatNameColumn);
            final String threatVariant = this.cursor
                .getString(this.threatVariantColumn);
            final String threatPath = this.cursor
                .getString(this.threatPathColumn);
            final int threatWeight = this.cursor.getInt(this.threatWeightColumn);
            final String hostObjName = this.cursor.getString(this.hostObjNameColumn);

            final Threat threat = Threat
                .create(contentType, contentId,
                    Threat.Type.fromTypeString(threatType),
                    threatName, threatVariant, threatPath, threatWeight, hostObjName);

            // Meta is attached only when the blob holds at least one byte; a NULL or zero-length
            // blob leaves the threat's meta unset.
            final byte[] meta = this.cursor.getBlob(this.metaColumn);
            if (meta != null && meta.length > 0) {
                threat.setMeta(meta);
            }

            // Advancing after the read is what makes the next hasRecords or readRecord call see
            // the following row.
            this.cursor.moveToNext();

            return new ThreatRecord(rowId, threat);
        }

        /**
         * Closes the cursor before its database; the isClosed and isOpen checks make a second call
         * harmless, such as closeCursor followed later by finalize.
         */
        public void closeAll() {
            if (!this.cursor.isClosed()) {
                this.cursor.close();
            }
            if (this.database.isOpen()) {
                this.database.close();
            }
        }

        /**
         * Releases the cursor and database if the object is garbage-collected without closeCursor
         * having been called.
         */
        @Override
        protected void finalize() {
            closeAll();
        }
    }

    /**
     * Opens the database named DSF_THREAT_DB at schema version 1.
     */
    private static class ThreatDatabaseHelper extends
            SQLiteOpenHelper {
        public ThreatDatabaseHelper(final Context context) {
            super(context, "DSF_THREAT_DB", null, 1);
        }

        @Override
        public void onCreate(final SQLiteDatabase db) {
            // Drops any existing threat table first, so creation always starts from an empty table
            // with this exact schema.
            db.execSQL("DROP TABLE IF EXISTS threat;");
            db.execSQL("CREATE TABLE threat ("
                + "rowid INTEGER PRIMARY KEY, "
                + "content_type TEXT NOT NULL, "
                + "content_id TEXT NOT NULL, "
                + "threat_type TEXT NOT NULL, "
                + "threat_name TEXT, "
                + "threat_variant TEXT, "
                + "threat_path TEXT, "
                + "threat_weight INTEGER, "
                + "threat_host_obj_name TEXT, "
                + "meta BLOB);");
        }

        @Override
        public void onUpgrade(final SQLiteDatabase db, final int old,
                              final int latest) {
            // TODO: drop & create table if necessary
        }
    }

    /**
     * Pairs a threat with its row id; callers pass the rowId back to delete or update to target
     * that row.
     */
    public static class ThreatRecord {
        public final long rowId;
        public final Threat threat;

        ThreatRecord(final long id, final Threat threat) {
            this.rowId = id;
            this.threat = threat;
        }
    }

    private final ThreatDatabaseHelper helper;

    private ThreatCursor cursor = null;

    /**
     * The application context is used so the helper does not keep a shorter-lived context alive.
     */
    public ThreatDatabase(final Context context) {
        this.helper = new ThreatDatabaseHelper(
            context.getApplicationContext());
    }

    /**
     * Maps each Threat field to its column. rowid is left out, so insert gets a new id from SQLite
     * and update keeps the existing one.
     */
    private ContentValues toContentValues(final Threat threat) {
        final ContentValues values = new ContentValues();

        values.put("content_type", threat.getContentType());
        values.put("content_id", threat.getContentId());

        values.put("threat_type", threat.getType().getTypeString());
        values.put("threat_name", threat.getName());
        values.put("threat_variant", threat.getVariant());
        values.put("threat_path", threat.getPath());
        values.put("threat_weight", threat.getWeight());
        values.put("threat_host_obj_name", threat.getHostObjName());
        values.put("meta", threat.getMeta());

        return values;
    }

    /**
     * Returns the new row id, or -1 when SQLiteDatabase.insert fails.
     */
    public long insert(final Threat threat) {
        final SQLiteDatabase database = this.helper
            .getWritableDatabase();

        final long id = database.insert("threat", null,
            toContentValues(threat));

        database.close();

        return id;
    }

    /**
     * Removes every row but keeps the table itself.
     */
    public void clear() {
        final SQLiteDatabase database = this.helper
            .getWritableDatabase();

        database.execSQL("DELETE from threat");

        database.close();
    }

    /**
     * True only when exactly one row was removed; an unknown id removes nothing and gives false.
     */
    public boolean delete(final long id) {
        final SQLiteDatabase database = this.helper
            .getWritableDatabase();

        final int count = database.delete("threat",
            "rowid=" + id, null);

        database.close();

        return count == 1;
    }

    /**
     * True only when exactly one row matched the id and was rewritten with the threat's current
     * values.
     */
    public boolean update(final long id, final Threat threat) {
        final SQLiteDatabase database = this.helper
            .getWritableDatabase();

        final int count = database.update("threat",
            toContentValues(threat), "rowid=" + id, null);

        database.close();

        return count == 1;
    }

    /**
     * Queries all rows now and replaces the held cursor; rows inserted later are not seen by this
     * cursor.
     */
    public void openCursor() {
        this.cursor = new ThreatCursor();
    }

    /**
     * False when openCursor has not been called or the cursor was closed.
     */
    public boolean hasNext() {
        return (this.cursor == null) ? false : this.cursor
            .hasRecords();
    }

    /**
     * Null when no cursor is open or every row has already been read.
     */
    public ThreatRecord next() {
        return (this.cursor == null) ? null : this.cursor
            .readRecord();
    }

    /**
     * Clears the field after closing, so hasNext returns false until openCursor is called again.
     */
    public void closeCursor() {
        if (this.cursor != null) {
            this.cursor.closeAll();
            this.cursor = null;
        }
    }
}
