/*
 * Runs a reminder and reports back through the callback; it is Serializable so it can be stored in
 * the database.
 */
package com.zenrivio.schedule;

import android.content.Context;

import java.io.Serializable;

public interface ScheduleReminder extends Serializable {

	public abstract void remind(Context context, int postponedCount, ScheduleCallback callback);

}
