/*
 * Persists schedules in a single-table SQLite database keyed by uri. The trigger and reminder are
 * stored as serialized BLOBs, and the times and counts as numbers. Each method opens the database,
 * does one operation and closes it. Any exception is logged and swallowed, so callers are never
 * told that a read or write failed. ScheduleManagerImpl calls save when a schedule is set,
 * updateTime when only its times or counts change, load on reload and clear on start.
 */
package com.zenrivio.schedule;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.util.Log;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.android.utils.ObjectSerializer;

import java.util.Map;

final class ScheduleStore {

	private static final class ScheduleDbHelper extends SQLiteOpenHelper {

		public ScheduleDbHelper(final Context context) {
			super(context, "schedule.db", null, 1);
		}

		@Override
		public void onCreate(final SQLiteDatabase database) {
			// Making uri the primary key lets an insert with CONFLICT_REPLACE overwrite an
			// existing schedule.
			database.execSQL("CREATE TABLE tbl_schedule (" +
					"uri TEXT NOT NULL PRIMARY KEY" +
					", trigger BLOB NOT NULL" +
					", reminder BLOB NOT NULL" +
					", previous_time BIGINT NOT NULL" +
					", next_time BIGINT NOT NULL" +
					", fire_count INTEGER NOT NULL" +
					", postponed_count INTEGER NOT NULL" +
					");");
		}

		@Override
		public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		}

	}

	/**
	 * The column order matches the indexes read in load.
	 */
	private static final String[] COLUMNS = new String[] {
		"uri",
		"trigger",
		"reminder",
		"previous_time",
		"next_time",
		"fire_count",
		"postponed_count",
	};

	private final SQLiteOpenHelper dbHelper;

	public ScheduleStore(final Context context) {
		dbHelper = new ScheduleDbHelper(context);
	}

	/**
	 * Removes every row from the table.
	 */
	public void clear() {
		final SQLiteDatabase database = dbHelper.getWritableDatabase();
		try {
			database.delete("tbl_schedule", null, null);
		} catch (Exception e) {
			Log2.debug("ScheduledTaskStore", "clear()", e);
		} finally {
			database.close();
		}
	}

	public void save(final ScheduleTask task) {
		final SQLiteDatabase database = dbHelper.getWritableDatabase();
		try {
			ContentValues values = new ContentValues();
			values.put("uri", task.uri);
			values.put("trigger", ObjectSerializer.serialize(task.trigger));
			values.put("reminder", ObjectSerializer.serialize(task.reminder));
			values.put("previous_time", task.previousFireTime);
			values.put("next_time", task.nextFireTime);
			values.put("fire_count", task.fireCount);
			values.put("postponed_count", task.postponedCount);
			// Before API level 8 insertWithOnConflict does not exist, so the same replace is done
			// by deleting any row for the uri and then inserting.
			if (Build.VERSION.SDK_INT >= 8) {
				database.insertWithOnConflict("tbl_schedule", null, values, SQLiteDatabase.CONFLICT_REPLACE);
			} else {
				database.delete("tbl_schedule", "uri = ?", new String[] { task.uri });
				database.insert("tbl_schedule", null, values);
			}
		} catch (final Exception e) {
			if (Log2.isLoggable("ScheduledTaskStore", Log.DEBUG)) {
				Log2.debug("ScheduledTaskStore", "set(" + task + ")", e);
			}
		} finally {
			database.close();
		}
	}

	public void delete(final String uri) {
		final SQLiteDatabase database = dbHelper.getWritableDatabase();
		try {
			database.delete("tbl_schedule", "uri = ?", new String[] { uri });
		} catch (final Exception e) {
			if (Log2.isLoggable("ScheduledTaskStore", Log.DEBUG)) {
				Log2.debug("ScheduledTaskStore", "set(" + uri + ")", e);
			}
		} finally {
			database.close();
		}
	}

	/**
	 * Adds each row to the map, replacing any entry with the same uri. A row that fails to
	 * deserialize is skipped without stopping the rest. The executing flag is not stored, so
	 * loaded tasks start as not executing.
	 */
	public void load(final Map<String, ScheduleTask> collection) {
		final SQLiteDatabase database = dbHelper.getReadableDatabase();
		Cursor cursor = null;
		try {
			cursor = database.query("tbl_schedule", COLUMNS, null, null, null, null, null);
			while (cursor.moveToNext()) {
				try {
					ScheduleTask task = new ScheduleTask(cursor.getString(0),
							(ScheduleTrigger)ObjectSerializer.deserialize(cursor.getBlob(1)),
							(ScheduleReminder)ObjectSerializer.deserialize(cursor.getBlob(2)),
							cursor.getLong(3), cursor.getLong(4), cursor.getInt(5), cursor.getInt(6));
					collection.put(task.uri, task);
				} catch (final Exception e) {
					Log2.debug("ScheduledTaskStore", "load() - cursor", e);
				}
			}
		} catch (final Exception e) {
			Log2.debug("ScheduledTaskStore", "load()", e);
		} finally {
			if (null != cursor) cursor.close();
			database.close();
		}
	}

	/**
	 * Writes only the time and count columns of an existing row, leaving trigger and reminder
	 * unchanged. If the uri has no row, nothing is written.
	 */
	public void updateTime(final ScheduleTask task) {
		final SQLiteDatabase database = dbHelper.getWritableDatabase();
		try {
			ContentValues values = new ContentValues();
			values.put("previous_time", task.previousFireTime);
			values.put("next_time", task.nextFireTime);
			values.put("fire_count", task.fireCount);
			values.put("postponed_count", task.postponedCount);

			database.update("tbl_schedule", values, "uri = ?", new String[] { task.uri });
		} catch (final Exception e) {
			if (Log2.isLoggable("ScheduledTaskStore", Log.DEBUG)) {
				Log2.debug("ScheduledTaskStore", "updateTime(" + task + ")", e);
			}
		} finally {
			database.close();
		}
	}

}
