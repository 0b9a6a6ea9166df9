/*
 * Reads and writes the boot time and time-zone offset that ScheduleManagerImpl uses to convert
 * between wall-clock and elapsed times, kept in the storage named schedule.settings. Both default
 * to 0 when unset, and reload treats a zero boot time as no saved base.
 */
package com.zenrivio.schedule;

import android.content.Context;

import com.zenrivio.android.settings.EditableStorage;
import com.zenrivio.android.settings.StorageManagerDelegate;

final class ScheduleSettings {

	public static final long getBootTime(final Context context) {
		return ((EditableStorage)new StorageManagerDelegate(context).getStorage("schedule.settings")).getLong("boot_time", 0);
	}

	/**
	 * Writes both values in one commit so they are always saved together.
	 */
	public static final void saveTimeBase(final Context context, final long bootTime, final int timezoneOffset) {
		EditableStorage storage = (EditableStorage)new StorageManagerDelegate(context).getStorage("schedule.settings");
		EditableStorage.Editor editor = storage.getEditor();
		editor.putLong("boot_time", bootTime);
		editor.putInt("timezone_offset", timezoneOffset);
		editor.commit();
	}

	public static final int getTimezoneOffset(final Context context) {
		return ((EditableStorage)new StorageManagerDelegate(context).getStorage("schedule.settings")).getInt("timezone_offset", 0);
	}

}
