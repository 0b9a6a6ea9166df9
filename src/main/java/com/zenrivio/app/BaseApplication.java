package com.zenrivio.app;

import android.app.Application;

import com.zenrivio.android.framework.FrameworkManager;
import com.zenrivio.android.framework.ItemProvider;

/**
 * The application base: it starts the framework with the items of {@link #createFrameworkContext()}
 * on a thread of its own, so the first screen shows while the modules load.
 */
public abstract class BaseApplication extends Application {

    /** The services, framework XML and names the framework starts with. */
    protected abstract ItemProvider createFrameworkContext();

    /** Called on the framework thread once the framework is initialized. */
    protected void applyConfigurationAsync() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        final ItemProvider frameworkContext = createFrameworkContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                FrameworkManager.getInstance(BaseApplication.this).initialize(frameworkContext);
                applyConfigurationAsync();
            }
        }, "FrameworkInit").start();
    }
}
