/*
 * Carries a RetainedState object across activity recreation: onRetainState builds a new one, marks
 * it retained and hands it back. On the next onCreate, the retained object is read again to set
 * the restored flag, and ConfigPaths is initialized only on a fresh start with no saved instance
 * state.
 */
package com.zenrivio.vsmandroid.activity;

import android.os.Bundle;

import com.zenrivio.actionbar.ActionBarCallbacks;
import com.zenrivio.activityplugins.ActivityPluginCallbacks;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.app.BaseActivity;
import com.zenrivio.vsm.config.ConfigPaths;

public class ManagedActivity extends BaseActivity implements ActionBarCallbacks, ActivityPluginCallbacks {

    /**
     * Set to true once onRetainState has run; nothing in this class resets it.
     */
    private boolean retainRequested;
    /**
     * True only when the retained object was found and had been marked retained by onRetainState.
     */
    private boolean restored;

    public ManagedActivity() {
        this.restored = false;
        this.retainRequested = false;
    }

    @Override
    public Object onRetainState() {
        retainRequested = true;
        // Here ensureRebuildTask builds a new state and rebuildOptionMenu reads the retained one.
        // ResultTrackingActivity uses these names the other way round.
        RetainedState as = ensureRebuildTask();
        as.retained = true;
        return as;
    }

    protected RetainedState ensureRebuildTask() {
        RetainedState ds = new RetainedState();
        return ds;
    }

    protected RetainedState rebuildOptionMenu() {
        // Null on a fresh start, so restored then stays false.
        RetainedState restoredState = (RetainedState)getRetainedState();
        if(restoredState != null) {
            if(restoredState.retained) {
                restored = true;
            }
        }
        return restoredState;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log2.debug(this.getClass().getName(), ".onCreate()");
        // Runs on every create, fresh or recreated, so restored reflects the current instance.
        rebuildOptionMenu();
        // A recreated activity with saved state skips the ConfigPaths setup.
        if(savedInstanceState == null) {
            ConfigPaths.initialize(this);
        }
    }

    @Override
    public void onDestroy() {
        Log2.debug(this.getClass().getName(), ".onDestroy()");
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    /**
     * The retained flag stays false until onRetainState sets it, so rebuildOptionMenu can tell a
     * handed-over object from a new one.
     */
    protected class RetainedState {
        public boolean retained;

        public RetainedState()
        {
            this.retained = false;
        }
    }
}
