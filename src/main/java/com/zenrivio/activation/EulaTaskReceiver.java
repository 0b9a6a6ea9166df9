package com.zenrivio.activation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zenrivio.activation.fragments.EulaClient;
import com.zenrivio.android.collect.TaskExecutor;
import com.ixsarix.utils.EulaTracker;

/**
 * Runs the daily EULA task that EulaTracker.scheduleEulaTask leaves with the alarm manager: the
 * legal documents' versions are fetched, then the acceptance is reported with them. A reported
 * acceptance cancels the alarm.
 */
public class EulaTaskReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        final Context appContext = context.getApplicationContext();
        final PendingResult result = goAsync();
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    EulaTracker tracker = new EulaTracker(appContext);
                    new EulaClient(appContext).fetchLegalDocuments(tracker);
                    tracker.sendRequest("2");
                } finally {
                    result.finish();
                }
            }
        });
    }
}
