/*
 * Application subclass that sets up file logging and event recording from a debug flag before base
 * startup, and supplies ServiceRegistry as the framework context. Configuration changes are routed
 * through StateManager, and after async configuration they are reapplied on the UI thread.
 */
package com.quavevex.suite;

import android.content.res.Configuration;

import com.zenrivio.android.collect.UiThread;
import com.zenrivio.android.diagnostics.EventTracker;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.android.framework.ItemProvider;
import com.zenrivio.app.BaseApplication;
import com.zenrivio.debug.DebugSettings;
import com.zenrivio.wsstorage.StateManager;

public class SuiteApplication extends BaseApplication {
	
    @Override
    protected void applyConfigurationAsync() {
        super.applyConfigurationAsync();
        // Re-apply the current configuration on the UI thread
        UiThread.post(new Runnable() {
            @Override
            public void run() {
                // Feeds the current resource configuration through onConfigurationChanged, so
                // StateManager's adjustments apply to it as well.
                SuiteApplication.this.onConfigurationChanged(getResources().getConfiguration());
            }
        });
    }

    @Override
    protected ItemProvider createFrameworkContext() {
        return new ServiceRegistry(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        StateManager mgr = StateManager.getInstance(this);
        // StateManager may adjust the configuration before the base class sees it.
        super.onConfigurationChanged(mgr.applyConfiguration(newConfig));
    }

    @Override
    public void onCreate() {
        // Defaults to false, so logging and event recording stay off unless the debug setting is
        // present.
        boolean DEBUG = DebugSettings.getDebugFlag(this, "debuglog_enabled", false);

        com.zenrivio.android.diagnostics.Logger logger = new WebViewDebugLogger(this);
        logger.setEnabled(DEBUG);
        // Installed before super.onCreate, so framework startup already logs through this logger.
        Log2.setLogger(logger);
        EventTracker.setRecording(this, DEBUG);
        // The client instance and the class lookup below are discarded; their only effect is to
        // load these classes before super.onCreate, and a missing AsyncTask class is ignored.
        new org.apache.http.impl.client.DefaultHttpClient();
        try {
            Class.forName("android.os.AsyncTask"); //$NON-NLS$
        } catch (final ClassNotFoundException e) {
        }
        super.onCreate();
    }
}
