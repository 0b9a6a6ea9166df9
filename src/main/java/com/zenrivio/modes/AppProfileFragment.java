package com.zenrivio.modes;

import android.content.Context;

import com.zenrivio.android.collect.UiThread;
import com.zenrivio.monitor.TopAppMonitor;
import com.zenrivio.pinmanager.PinProtectedSubPaneFragment;
import com.zenrivio.resources.R;

public class AppProfileFragment extends PinProtectedSubPaneFragment {

    /**
     * Without an available policy, a refresh is requested after the default step.
     */
    @Override
    public void onResume() {
        TopAppMonitor appMonitor = TopAppMonitor.getInstance(getActivity());
        if(!appMonitor.isPolicyAvailable()) {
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
        title = context.getString(R.string.feature_modes);
        layoutResId = R.layout.appprofile_main;
    }
}
