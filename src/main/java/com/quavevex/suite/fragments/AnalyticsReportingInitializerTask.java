package com.quavevex.suite.fragments;

import android.support.v4.app.FragmentActivity;

import com.zenrivio.android.collect.TaskExecutor;
import com.zenrivio.fragment.toolkit.TaskFragment;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.wsstorage.StateManager;

/**
 * AnalyticsReportingInitializerTask class used for initializing
 * the state required for analytics reporting.
 *
 */
public class AnalyticsReportingInitializerTask extends TaskFragment {

    @Override
    public void runTask() {
        FragmentActivity activity = getActivity();
        if (null != activity) {
            StateManager stateManager = StateManager.getInstance(activity);
            // Engagement is counted on the calling thread. The launch report runs on TaskExecutor
            // and re-reads getActivity(), skipping the report if no activity is attached by then.
            stateManager.incrementEngagement();
            TaskExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    FragmentActivity activity = getActivity();
                    if (null != activity) {
                        ReportBuilder.reportAppLaunch(activity);
                    }
                }
            });

        }
        // Finished even without an activity, so the task never stays pending.
        finishTask();
    }

}
