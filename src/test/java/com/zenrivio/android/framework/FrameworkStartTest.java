package com.zenrivio.android.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.quavevex.suite.SuiteApplication;
import com.zenrivio.android.gti.storage.GtiStorage;
import com.zenrivio.android.provider.ProviderManagerDelegate;
import com.zenrivio.android.settings.StorageManagerDelegate;
import com.zenrivio.schedule.ScheduleManagerDelegate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FrameworkStartTest {
    @Test
    public void applicationStartsTheFrameworkWithItsModules() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof SuiteApplication);
        FrameworkManager framework = FrameworkManager.getInstance(app);
        framework.awaitInitialization();

        for (String name : new String[] {"mfe.storage", "mfe.attributes", "mfe.provider", "mfe.component",
                "mfe.reporting", "mfe.bc", "mfe.alivelock", "mfe.schedule", "mfe.network", "mfe.battery",
                "mfe.remoteconfig"}) {
            assertNotNull(name, framework.findItem(name));
        }
        // The application's registry gave the storage module the web reputation storage.
        assertTrue(new StorageManagerDelegate(app).getStorage("gti.storage") instanceof GtiStorage);
        // The framework XML registered the product provider.
        assertEquals(app.getString(com.zenrivio.resources.R.string.app_name),
                new ProviderManagerDelegate(app).getProvider("provider.product").getOrDefault("name", null));
        // The remote config module scheduled its fetch when it was reloaded.
        assertNotNull(new ScheduleManagerDelegate(app).get3("mfe.rc.schedule_fetch"));
    }
}
