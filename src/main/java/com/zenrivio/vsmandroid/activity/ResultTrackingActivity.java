/*
 * Forwards every activity result to ActivityResultBroker and tracks result requests that were
 * started off the main thread, so that any still open on destroy are answered as cancelled and
 * their child activities are closed. It also retains an ActivityState across recreation. onCreate
 * reads that state back through ensureRebuildTask to set the restoring flag, which isRestorable
 * and canProceed use to accept or reject a restore from saved state. consumeRestoreFlag reads that
 * flag and clears it.
 */
package com.zenrivio.vsmandroid.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.app.BaseActivity;
import com.zenrivio.dsf.threat.ActivityResultBroker;
import com.zenrivio.vsm.config.ConfigPaths;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ResultTrackingActivity extends BaseActivity {

    /**
     * Set by ensureRebuildTask when a retained ActivityState is found; only consumeRestoreFlag
     * clears it.
     */
    private boolean restoring = false;
    /**
     * Backed by a ConcurrentHashMap because requests are added from background threads while the
     * main thread removes them and iterates in onDestroy.
     */
    private final Set<Integer> pendingRequests2 = Collections.newSetFromMap(new ConcurrentHashMap<Integer, Boolean>());

    public class ActivityState {
        public boolean retained = false;
    }

    /**
     * Set once onRetainState has run; nothing in this class clears it.
     */
    private boolean stateRetained = false;

    @Override
    protected void handleActivityResult(int requestCode, int resultCode, Intent data) {
        super.handleActivityResult(requestCode, resultCode, data);
        if (Log2.isLoggable("ActivityEx", Log.DEBUG)) {
            Log2.debug("ActivityEx", ".onActivityResult " + requestCode + " " + resultCode);
        }

        // The removal is allowed even inside onDestroy's loop over this set, because iterators of
        // a ConcurrentHashMap-backed set tolerate concurrent changes.
        pendingRequests2.remove(requestCode);
        ActivityResultBroker.getInstance().deliverResult(requestCode, resultCode, data);
    }

    protected boolean canProceed(Bundle savedInstanceState) {
        // Proceeds only when ConfigPaths is ready and the saved state is restorable. Otherwise
        // the activity finishes and false is returned.
        boolean isRestored = ConfigPaths.isReady(this) && isRestorable(savedInstanceState);
        if (!isRestored) {
            finish();
        }
        return isRestored;
    }

    @Override
    public Object onRetainState() {
        super.onRetainState();
        stateRetained = true;
        ActivityState as = rebuildOptionMenu();
        as.retained = true;
        return as;
    }

    /**
     * With no saved state it returns true. With saved state it returns false if ConfigPaths needs
     * migration or if no retained state set restoring, so a process restart with only a Bundle is
     * rejected.
     */
    protected boolean isRestorable(Bundle savedInstanceState) {
        boolean isRestored = true;
        if (savedInstanceState != null) {
            if (ConfigPaths.needsMigration(this)) {
                isRestored = false;
            }
            else if (!restoring) {
                isRestored = false;
            }
        }
        return isRestored;
    }

    protected ActivityState ensureRebuildTask() {
        // Null on a fresh start or when nothing was retained, and then restoring stays unchanged.
        ActivityState ds = (ActivityState) getRetainedState();
        if (ds != null) {
            if (ds.retained) {
                restoring = true;
            }
        }
        return ds;
    }

    protected ActivityState rebuildOptionMenu() {
        return new ActivityState();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log2.debug("ActivityEx", ".onCreate()");
        // Sets restoring before any later isRestorable check on this instance.
        ensureRebuildTask();
        if (savedInstanceState == null) {
            ConfigPaths.initialize(this);
        }
    }

    @Override
    protected void onDestroy() {
        Log2.debug("ActivityEx", ".onDestroy()");
        for (Integer req : pendingRequests2) {
            if (Log2.isLoggable("ActivityEx", Log.WARN)) {
                Log2.warn("ActivityEx", "aborting pending activity: req=" + req);
            }
            // Each pending request is answered with RESULT_CANCELED and null data before the child is
            // closed, so brokers waiting on it still get a result.
            handleActivityResult(req, Activity.RESULT_CANCELED, null);
            finishActivity(req);
        }
        pendingRequests2.clear();
        super.onDestroy();
    }

    @Override
    public void startActivityForResult(Intent data, int req) {
        // A finishing activity throws rather than starting a child; the warning is logged only
        // when DEBUG is loggable.
        if (isFinishing()) {
            if (Log2.isLoggable("ActivityEx", Log.DEBUG)) {
                Log2.warn("ActivityEx", ".startActivityForResult ignored because I'm already dead! " + req);
            }
            throw new IllegalStateException();
        }
        // The request is tracked only after super returns, so a start that throws is never added
        // to the pending set.
        super.startActivityForResult(data, req);

        if (Log2.isLoggable("ActivityEx", Log.DEBUG)) {
            Log2.debug("ActivityEx", ".startActivityForResult " + req);
        }

        // Requests started off the main thread are tracked so they can be aborted on destroy
        if (Looper.myLooper() != Looper.getMainLooper()) {
            pendingRequests2.add(req);
        }
    }

    /**
     * Returns true at most once for each restore from retained state, because the flag is cleared
     * on read.
     */
    protected boolean consumeRestoreFlag() {
        boolean res = restoring;
        restoring = false;
        return res;
    }
}
