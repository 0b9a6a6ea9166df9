/*
 * Shows the upgrade splash layout, runs the current task of the TaskFragment2 placed in it and
 * finishes when that task reports completion. onCreate finds the fragment and registers the
 * activity as its listener; onPostCreate then starts the task, so the listener is already in place
 * before the task can finish.
 */
package com.zenrivio.activity;

import android.os.Bundle;
import android.view.Window;

import com.zenrivio.actionbar.ActionBarCallbacks;
import com.zenrivio.activityplugins.ActivityPluginCallbacks;
import com.zenrivio.app.BaseActivity;
import com.zenrivio.fragment.FragmentWrapper;
import com.zenrivio.fragment.toolkit.TaskFragment2;
import com.zenrivio.fragment.toolkit.TaskFragment2.TaskListener;
import com.zenrivio.resources.ResourceIds;

/**
 * Runs the task fragment of its layout and finishes when the task is done.
 * 
 */
public class EULAUpgradeActivity extends BaseActivity implements ActionBarCallbacks, ActivityPluginCallbacks,
        TaskListener {

    /**
     * the task fragment found in the layout
     */
    private TaskFragment2 taskFragment = null;

    @Override
    public void onTaskFinished(FragmentWrapper f) {
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(ResourceIds.LayoutRes.splash_for_upgrade_eula);

        FragmentWrapper fw = getFragmentManagerEx().findFragmentById(ResourceIds.IdRes.taskFragment);
        // When the fragment is missing or is of another type, taskFragment stays null.
        if (fw != null && fw.getFragment() instanceof TaskFragment2) {
            taskFragment = (TaskFragment2) fw.getFragment();
            taskFragment.addListener(this);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // With no task fragment the activity finishes straight away through onTaskFinished(null).
        if (taskFragment != null)
            taskFragment.runCurrentTask();
        else
            onTaskFinished(null);
    }
}
