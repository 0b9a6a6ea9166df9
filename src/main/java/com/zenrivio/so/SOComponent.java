/*
 * Component named "so" that registers itself for license callbacks when initialized and starts the
 * traffic monitor and data usage observer singletons. Each license change pushes the configured
 * share threshold to ShareManager. reset clears the so preferences through SOConfig.
 */
package com.zenrivio.so;

import android.content.Context;
import android.util.AttributeSet;

import com.zenrivio.android.component.Component;
import com.zenrivio.data.sdk.TrafficMonitor;
import com.zenrivio.data.usage.DataUsageObserver;
import com.zenrivio.license.ComponentRegistrar;
import com.zenrivio.license.LicenseObserver;
import com.zenrivio.share.manager.ShareManager;

public class SOComponent implements Component, LicenseObserver {
    private Context appContext;

    public SOComponent(Context context, AttributeSet attrs) {
        // Only the application context is kept, and every later call in this class uses it.
        appContext = context.getApplicationContext();
    }

    @Override
    public String getName() {
        return "so";
    }

    @Override
    public void initialize() {
        ComponentRegistrar registrar = new ComponentRegistrar(appContext);
        registrar.register(this);

        // The data usage feature's traffic monitor and its alert; each checks the feature itself.
        TrafficMonitor.getInstance(appContext).start();
        // Both start calls come after registration, so the license observer is already in place
        // when they run.
        DataUsageObserver.getInstance(appContext).start();

        // refresh status
        refresh();
    }

    private void refresh() {
    }

    @Override
    public void onLowMemory() {
    }

    @Override
    public void reset() {
        SOConfig.resetConfig(appContext);
    }

    @Override
    public void onLicenseChanged() {
        // refresh status
        refresh();

        ShareManager share_mgr = ShareManager.getInstance(appContext);
        // Reads so_share_threshold from the com.zenrivio.so.cfg preferences, with 5 as the
        // default, and applies it to the so_share key on each license change.
        int threshold = SOConfig.getInt(appContext, "so_share_threshold", 5);
        share_mgr.setThreshold("so_share", threshold);
    }
}
