package com.zenrivio.applock.app;

import android.content.Context;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.monitor.TopAppMonitor;
import com.zenrivio.pinmanager.PinProtectedSubPaneFragment;
import com.zenrivio.resources.ResourceIds;

public class AppLockFragment extends PinProtectedSubPaneFragment {

    @Override
    public void F() {
        Log2.debug("AppLockFragment", "onResume");
        if (!TopAppMonitor.getInstance(r()).isPolicyAvailable()) {
            requestRefresh();
        } else {
            super.F();
        }
    }
    
    @Override
    protected void initializeAttributes(Context context) {
        super.initializeAttributes(context);
        title = context.getString(ResourceIds.StringRes.feature_applock);
        layoutId = ResourceIds.LayoutRes.applock_main;
    }
}
