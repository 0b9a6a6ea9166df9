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

public class CheckSubscriptionReceiver extends BroadcastReceiver {

	private static final String TAG = CheckSubscriptionReceiver.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {
		if(Tracer.isLoggable(TAG,Log.DEBUG))
			Tracer.d(TAG,"MMSCOMMAND Received broadcast...." + intent.getAction());
		// Only CHECK_SUBSCRIPTION is handled. Other actions are ignored.
		switch (QuaveVexIntents.fromAction(intent.getAction())) {
			case CHECK_SUBSCRIPTION:
				if (Tracer.isLoggable(TAG, Log.DEBUG))
					Tracer.d(TAG, "MMSCOMMAND checking Subscription for intent - " + intent.getAction());
				// Cancel then schedule, so repeated broadcasts leave one job. It runs about 1000
				// ms later on any network.
				JobSchedulerHelper.cancelJob(context, QuaveVexJob.CHECK_SUBSCRIPTION.getId());
				JobSchedulerHelper.schedule(context, WSCommandJobService.class, QuaveVexJob.CHECK_SUBSCRIPTION.getId(),
						1000, true, false, JobInfo.NETWORK_TYPE_ANY );
				break;
		}
	}
}
