/*
 * Receives the schedule alarm broadcast and hands the intent to the scheduler module's onAlarm on
 * a TaskExecutor thread rather than the receiving thread.
 */
package com.zenrivio.schedule;

import android.content.Context;
import android.content.Intent;

import com.zenrivio.android.collect.TaskExecutor;
import com.zenrivio.android.diagnostics.TraceableRunnable;
import com.zenrivio.android.framework.FrameworkManager;
import com.zenrivio.android.framework.Module;
import com.zenrivio.android.framework.PostponableReceiver;

public class ScheduleEventReceiver extends PostponableReceiver {

	@Override
	protected void handleBroadcast(final Context context, final Intent intent) {
		TaskExecutor.execute(new TraceableRunnable("Scheduler", "handle_broadcast") {

			public void run() {
				final Module module = FrameworkManager.getInstance(context).findItem("mfe.schedule");
				// If the module is missing or is of another type, the alarm is dropped; instanceof
				// alone already rejects null.
				if (null != module && module instanceof ScheduleManagerImpl) {
					((ScheduleManagerImpl)module).onAlarm(intent);
				}
			}

		});
	}

}
