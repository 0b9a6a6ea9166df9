/*
 * Broadcast receiver whose only change to EntryReceiver is reporting that every broadcast needs a
 * wake lock.
 */
package com.zenrivio.android.schedule;

import android.content.Context;
import android.content.Intent;

import com.zenrivio.android.broadcast.EntryReceiver;

public class AlarmReceiver extends EntryReceiver {

	public AlarmReceiver() {}

	@Override
	protected boolean needsWakeLock(Context context, Intent intent) {
		return true;
	}

}
