/*
 * Pin-protected pane for the app-lock feature that sets its title and layout and, on resume,
 * queues a refresh when the top-app monitor reports no policy available.
 */
package com.zenrivio.applock.app;

import android.content.Context;

import com.zenrivio.android.collect.UiThread;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.monitor.TopAppMonitor;
import com.zenrivio.pinmanager.PinProtectedSubPaneFragment;
import com.zenrivio.resources.ResourceIds;

public class AppLockFragment extends PinProtectedSubPaneFragment {

    @Override
    public void onResume() {
        Log2.debug("AppLockFragment", "onResume");
        // When no policy is available, super.onResume still runs first and the refresh is queued
        // after it.
        if (!TopAppMonitor.getInstance(getActivity()).isPolicyAvailable()) {
            super.onResume();
            // Posted, so the page is popped after the fragments have finished resuming.
            UiThread.post(new Runnable() {
                @Override
                public void run() {
                    requestRefresh();
                }
            });
        } else {
            super.onResume();
        }
    }
    
    @Override
    protected void onInitializeAttributes(Context context) {
        super.onInitializeAttributes(context);
        title = context.getString(ResourceIds.StringRes.feature_applock);
        layoutResId = ResourceIds.LayoutRes.applock_main;
    }
}
