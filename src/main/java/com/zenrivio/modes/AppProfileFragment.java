package com.zenrivio.modes;

import android.content.Context;

import com.zenrivio.monitor.TopAppMonitor;
import com.zenrivio.pinmanager.PinProtectedSubPaneFragment;
import com.zenrivio.resources.R;

public class AppProfileFragment extends PinProtectedSubPaneFragment {

    /**
     * Without an available policy, the default F() step is skipped and a refresh is requested
     * instead.
     */
    @Override
    public void onResume() {
        TopAppMonitor appMonitor = TopAppMonitor.getInstance(getActivity());
        if(!appMonitor.isPolicyAvailable()) {
            requestRefresh();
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
