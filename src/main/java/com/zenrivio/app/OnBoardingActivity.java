/*
 * Shows a branding progress screen while a task fragment runs, then opens the main screen and
 * finishes. onCreate checks the network once. When offline, it shows a no-internet state and the
 * task never starts. When online, it plays an animation, and onPostCreate runs the task. A local
 * broadcast receiver, registered in onCreate and removed in onDestroy, switches the screen to a
 * failure or no-internet state by status code. When the task finishes, the screen stays up until
 * at least three seconds after startTimeNanos. Back while offline finishes all activities and
 * kills the process.
 */
package com.zenrivio.app;

import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenrivio.actionbar.ActionBarCallbacks;
import com.zenrivio.activityplugins.ActivityPluginCallbacks;
import com.zenrivio.activitystack.ActivityFilters;
import com.zenrivio.activitystack.ActivityStackDelegate;
import com.zenrivio.android.collect.UiThread;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.fragment.FragmentManagerEx;
import com.zenrivio.fragment.FragmentWrapper;
import com.zenrivio.fragment.toolkit.TaskFragment2;
import com.zenrivio.resources.R;
import com.zenrivio.widget.FrameLayout;
import com.ixsarix.utils.CommonPhoneUtils;

public class OnBoardingActivity extends BaseActivity implements View.OnClickListener, ActionBarCallbacks, ActivityPluginCallbacks, TaskFragment2.TaskListener
{
    private static final String LOG_TAG = OnBoardingActivity.class.getCanonicalName();
    private TaskFragment2 mainTask = null;
    /**
     * Extra key the status receiver reads. A missing extra reads as 0, which matches neither
     * handled code.
     */
    public static String EXTRA_CALL_STATUS = "branding_call_status";

    /**
     * Set only on a fresh create; a recreated instance keeps the default 0.
     */
    private long startTimeNanos;
    private TextView titleView;
    private TextView descriptionView;
    private Button retryButton;
    private ImageView statusImage;
    private FrameLayout retryContainer;
    /**
     * Sampled once in onCreate and never updated. It decides whether the task starts, whether
     * retry does anything, and whether back kills the process.
     */
    private boolean isConnected = false;

    /**
     * The status arrives on the broadcast thread and is applied on the UI thread. Only codes 9001
     * and 9002 change the screen.
     */
    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            final int status = intent.getIntExtra(EXTRA_CALL_STATUS, 0);
            UiThread.post(new Runnable() {
                @Override
                public void run() {
                    if (status == 9001) {
                        showBrandingFailed();
                    } else if (status == 9002) {
                        showNoInternet();
                    }
                }
            });
        }
    };

    private void showBrandingFailed() 
    {
        // The animation is stopped only while a background is present. showNoInternet clears the
        // background, so after that this step is skipped.
        if (((AnimationDrawable) statusImage.getBackground()) != null) {
            ((AnimationDrawable) statusImage.getBackground()).stop();
        }
        titleView.setText(getString(R.string.dynamic_branding_failed_title));
        descriptionView.setText(getString(R.string.dynamic_branding_failed_desc));
        statusImage.setImageResource(R.drawable.ic_branding_fail);
        // Clearing the background removes the animation, so the failure icon shows alone. Both the
        // retry container and the retry button are made visible.
        statusImage.setBackgroundResource(0);
        retryContainer.setVisibility(View.VISIBLE);
        retryButton.setVisibility(View.VISIBLE);
    }

    /**
     * Replaces the animated background with the offline icon and shows the retry container; the
     * retry button's visibility is not changed here.
     */
    private void showNoInternet() {
        titleView.setText(getString(R.string.no_internet));
        descriptionView.setText(getString(R.string.connect_start_scan));
        statusImage.setImageResource(R.drawable.ic_no_internet_connection);
        retryContainer.setVisibility(View.VISIBLE);
        statusImage.setBackgroundResource(0);
    }

    private void launchMainScreen() {
        Context context = this;
        Intent intent = GuideIntentFactory
                .createIntent(context, "mcafee.intent.action.main");
        // With CLEAR_TOP and SINGLE_TOP, an existing instance of the target is brought forward and
        // receives the intent in onNewIntent instead of being created again.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    @Override
    public void onTaskFinished(FragmentWrapper fragment) {
        // The remaining time to the three-second mark is converted to milliseconds. For example, a
        // task that finishes 1.2 s after start gives (3000000000 − 1200000000) / 1000000 = 1800 ms
        // of delay. A task that takes longer gives a negative value, and the finish is posted
        // without delay.
        long delayMillis = (startTimeNanos + 3000000000L - System
                .nanoTime()) / 1000000L;
        if (delayMillis > 0) {
            UiThread.postDelayed(new Runnable() {
                @Override
                public void run() {
                    finishOnBoarding();
                }
            }, delayMillis);
        } else {
            UiThread.post(new Runnable() {
                @Override
                public void run() {
                    finishOnBoarding();
                }
            });
        }
    }

    /**
     * The isFinishing guard lets only the first call launch the main screen. An exception from the
     * launch is logged, and the activity is then not finished.
     */
    protected void finishOnBoarding() {

        if (!isFinishing()) {
            try {
                launchMainScreen();
                finish();
            } catch (Exception e) {
                Log2.debug(LOG_TAG, "onStepFinished", e);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // super runs first. When offline, every activity is then finished and this process is
        // killed, so the app does not stay open without a connection.
        super.onBackPressed();
        if (!isConnected) {
            if (this != null) {
                new ActivityStackDelegate(getApplicationContext())
                        .finishActivities(ActivityFilters.acceptAll);
            }
            Process.killProcess(Process.myPid());
        }
    }

    @Override
    public void onClick(View view) {

        // Retry acts only if the network was available at create time. It reruns the task, or goes
        // straight to the finish path when no task fragment was found.
        if (view.getId() == R.id.btn_try_again) {
            if (isConnected) {
                if (mainTask != null) {
                    mainTask.runCurrentTask();
                } else {
                    onTaskFinished(null);
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // From API 11 the custom layout goes into the action bar; on older versions it is set as
        // the window's custom title.
        if (Build.VERSION.SDK_INT >= 11) {
            ActionBar bar = getActionBar();
            if (null != bar) {
                bar.setCustomView(R.layout.actionbar);
                bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            }
        } else {
            getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.actionbar);
        }
        setContentView(R.layout.onboarding_screen);
        titleView = (TextView) findViewById(R.id.onboarding_title);
        descriptionView = (TextView) findViewById(R.id.onboarding_description);
        statusImage = (ImageView) findViewById(R.id.img_status);
        retryContainer = (FrameLayout) findViewById(R.id.try_again_container);

        retryButton = (Button) findViewById(R.id.btn_try_again);
        retryButton.setOnClickListener(this);

        // Views are looked up before this branch because both states write to them.
        isConnected = CommonPhoneUtils.isNetworkAvailable(this);
        if (!isConnected) {
            showNoInternet();
        } else {
            titleView.setText(getString(R.string.dynamic_branding_title));
            descriptionView.setText(getString(R.string.dynamic_branding_desc));
            statusImage
                    .setBackgroundResource(R.drawable.dynamic_branding_animation);
            ((AnimationDrawable) statusImage.getBackground()).start();
            statusImage.setImageResource(0);
            retryContainer.setVisibility(View.GONE);
        }

        if (null == savedInstanceState) {
            startTimeNanos = System.nanoTime();
        }

        // The task fragment is looked up and this activity is registered as its listener; the
        // receiver is then registered for the branding status action.
        FragmentManagerEx manager = getFragmentManagerEx();
        FragmentWrapper wrapper = manager
                .findFragmentById(R.id.onboarding_taskFragment);
        if (null != wrapper
                && wrapper.getFragment() instanceof TaskFragment2) {
            mainTask = (TaskFragment2) wrapper.getFragment();
            mainTask.addListener(this);
        }
        LocalBroadcastManager.getInstance(this).registerReceiver(statusReceiver,
                new IntentFilter("com.zenrivio.brandingcall_receiver"));

    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // The task starts after super.onPostCreate, once views and the listener are in place.
        // Without a task fragment, the finish path runs directly. Nothing starts when offline.
        super.onPostCreate(savedInstanceState);
        if (isConnected) {
            if (mainTask != null) {
                mainTask.runCurrentTask();
            } else {
                onTaskFinished(null);
            }
        }
    }

    @Override
    protected void onResume() 
    {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Removes the receiver registered in onCreate, so that no status updates reach a destroyed
        // screen.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(statusReceiver);
        super.onDestroy();
    }
}
