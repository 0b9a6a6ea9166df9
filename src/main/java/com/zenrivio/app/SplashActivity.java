/*
 * Shows a splash screen for at least three seconds while a task fragment runs, then opens
 * onboarding or the main screen and finishes itself. onCreate stamps creationTime, binds to the
 * TaskFragment2 in the layout, registers the system-dialog receiver and reports the launch.
 * onPostCreate runs the current task, or calls onTaskFinished at once when no task fragment was
 * found. onTaskFinished waits out what remains of the three seconds before startNextActivity.
 * creationTime is saved and restored so a recreated activity keeps its first start time.
 */
package com.zenrivio.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.zenrivio.actionbar.ActionBarCallbacks;
import com.zenrivio.activityplugins.ActivityPluginCallbacks;
import com.zenrivio.android.collect.UiThread;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.dynamicbranding.DynamicBrandingConfig;
import com.zenrivio.fragment.FragmentWrapper;
import com.zenrivio.fragment.toolkit.TaskFragment2;
import com.zenrivio.notificationtray.NotificationTray;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManager2;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.resources.ResourceIds.IdRes;
import com.zenrivio.resources.ResourceIds.LayoutRes;

/**
 * Splash screen
 */
public class SplashActivity extends BaseActivity implements ActionBarCallbacks,
        ActivityPluginCallbacks, TaskFragment2.TaskListener {
    /**
     * Null when the layout holds no TaskFragment2; onPostCreate then skips straight to
     * onTaskFinished.
     */
    private TaskFragment2 taskFragment = null;
    /**
     * A System.nanoTime reading, only meaningful as a difference against another nanoTime reading.
     */
    private long creationTime;

    private void reportAppLaunch() {
        ReportManager2 rp = new ReportManagerDelegate(getApplicationContext());
        if (rp.isAvailable2()) {
            // The active notification count is clamped to 0..5 before it becomes the report value;
            // for example 8 is sent as "5" and -1 as "0".
            int count = NotificationTray.getInstance(
                    getApplicationContext()).getActiveCount();
            if (count < 0) {
                count = 0;
            }
            else if (count > 5) {
                count = 5; // only to report to [0..5];
            }

            Report rpt = ReportBuilder.create("event");
            rpt.putField("event", "application_launch_launcher");
            rpt.putField("category", "Application");
            rpt.putField("action", "Launched");
            rpt.putField("value", String.valueOf(count));
            rpt.putField("feature", "General");
            rpt.putField("screen", "Application - Main Screen");
            rpt.putField("trigger", "Splash");
            rpt.putField("interactive", "true");
            rpt.putField("userInitiated", "true");
            rp.report2(rpt);
        }
    }

    private void startMainActivity() {
        Intent intent = GuideIntentFactory.createIntent(this,
                "mcafee.intent.action.main");
        // SINGLE_TOP reuses the main activity when it is already on top of the task instead of
        // starting a copy.
        startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
    }

    /**
     * Registered in onCreate and unregistered in onDestroy, so it only receives broadcasts while
     * this activity exists.
     */
    private BroadcastReceiver homeKeyReceiver = new BroadcastReceiver() {
        final String SYSTEM_DIALOG_REASON_KEY = "reason";
        final String HOME_KEY = "homekey";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(action)) {
                String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
                if (HOME_KEY.equalsIgnoreCase(reason)) {
                    // home key press: nothing to do
                }
            }
        }
    };

    @Override
    public void onTaskFinished(FragmentWrapper fw) {
        // Milliseconds left until three seconds after creation: creationTime plus 3,000,000,000
        // ns, minus now, divided by 1,000,000. A task ending 1.2 s after creation gives 1800 ms of
        // delay; at 3 s or later the result is zero or negative and the next screen starts at
        // once.
        long expired = (this.creationTime + 3000000000L - System.nanoTime()) / 1000000L; // ms
        if (expired > 0) {
            UiThread.postDelayed(new Runnable() {
                           @Override
                           public void run() {
                               startNextActivity();
                           }
                       },
                    expired);
        }
        else {
            startNextActivity();
        }
    }
    
    @Override
    protected void showProgressOverlay() {}
    
    protected void startNextActivity() {
        // Once the activity is finishing nothing is started, so a delayed post that runs after
        // finish() launches no second screen.
        if (!isFinishing()) {
            // jump to next activity
            try {
                DynamicBrandingConfig dynamicBranding = new DynamicBrandingConfig(
                        this);
                // Any onboarding status other than 0 opens onboarding with CLEAR_TOP; status 0
                // opens the main screen.
                if (dynamicBranding.getOnboardingStatus() != 0) {
                    Intent intent = GuideIntentFactory
                            .createIntent(this, "mcafee.intent.action.onboarding");
                    startActivity(intent
                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));

                }
                else {
                    startMainActivity();
                }
            }
            catch (Exception e) {
                // A failure to build or start either intent is only logged; finish() below still
                // runs, so the splash closes either way.
                Log2.debug("SplashActivity", "onStepFinished", e);
            }

            // hide myself
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is set, so this comes ahead of
        // super.onCreate and setContentView.
        this.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);

        setContentView(LayoutRes.splash_screen);

        // On recreation creationTime is instead restored in onRestoreInstanceState, so a rotation
        // does not restart the three-second wait.
        if (savedInstanceState == null) {
            creationTime = System.nanoTime();
        }

        // bind the callback
        FragmentWrapper task = getFragmentManagerEx().findFragmentById(IdRes.taskFragment);
        if (task != null && task.getFragment() instanceof TaskFragment2) {
            this.taskFragment = (TaskFragment2) task.getFragment();
            this.taskFragment.addListener(this);
        }
        IntentFilter localIntentFilter = new IntentFilter(
                Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        registerReceiver(homeKeyReceiver, localIntentFilter);
        reportAppLaunch();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(homeKeyReceiver);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        if (this.taskFragment != null) {
            this.taskFragment.runCurrentTask();
        }
        else {
            // onTaskFinished never reads its argument, so null simply starts the timed hand-off.
            onTaskFinished((FragmentWrapper) null);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // restore time
        creationTime = savedInstanceState.getLong("mfe:splash:savedCreationTime");
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // save the creation time
        outState.putLong("mfe:splash:savedCreationTime", creationTime);
    }
}
