package com.ixsarix.core.receiver;

import android.app.job.JobInfo;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.zenrivio.android.diagnostics.Tracer;
import com.zenrivio.utils.JobSchedulerHelper;
import com.ixsarix.core.services.WSCommandJobService;
import com.ixsarix.utils.QuaveVexIntents;
import com.ixsarix.utils.QuaveVexJob;

public class UserUpdateReceiver extends BroadcastReceiver {

	private static final String TAG = CheckSubscriptionReceiver.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Tracer.isLoggable(TAG, Log.DEBUG))
			Tracer.d(TAG, "MMSCOMMAND Received broadcast...." + intent.getAction());
		// Only ACTION_USER_UPDATE is handled. Other actions are ignored.
		switch (QuaveVexIntents.fromAction(intent.getAction())) {
			case ACTION_USER_UPDATE:
				if (Tracer.isLoggable(TAG, Log.DEBUG))
					Tracer.d(TAG, "MMSCOMMAND user update command for intent - " + intent.getAction());
				// Uses the same job id as UserUpdateTask.scheduleUpdate, so whichever schedules
				// last replaces the other. The job runs about 1000 ms later on any network.
				JobSchedulerHelper.cancelJob(context, QuaveVexJob.ACTION_USER_UPDATE.getId());
				JobSchedulerHelper.schedule(context, WSCommandJobService.class, QuaveVexJob.ACTION_USER_UPDATE.getId(),
						1000, true, false, JobInfo.NETWORK_TYPE_ANY);
				break;
		}
	}
}
