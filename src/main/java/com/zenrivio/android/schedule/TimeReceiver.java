/*
 * Receiver that adds nothing to EntryReceiver; all its handling is inherited.
 */
package com.zenrivio.android.schedule;

import com.zenrivio.android.broadcast.EntryReceiver;

public class TimeReceiver extends EntryReceiver {
	public TimeReceiver() {}
}
