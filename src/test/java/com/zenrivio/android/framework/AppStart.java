package com.zenrivio.android.framework;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.zenrivio.android.collect.TaskExecutor;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Test support: forgets the framework and the modules cached by the delegates (they outlive one
 * test's application), so the next start of the application builds them afresh.
 */
public final class AppStart {
    private static final String[] SINGLETONS = {
        "com.zenrivio.android.framework.FrameworkManager",
        "com.zenrivio.android.settings.StorageManagerDelegate",
        "com.zenrivio.report.ReportManagerDelegate",
        "com.zenrivio.android.provider.ProviderManagerDelegate",
        "com.zenrivio.android.alivelock.AliveLockManagerDelegate",
        "com.zenrivio.android.battery.BatteryManagerDelegate",
        "com.zenrivio.android.broadcast.BroadcastManagerDelegate",
        "com.zenrivio.android.network.NetworkManagerDelegate",
        "com.zenrivio.wsstorage.ConfigManager",
        "com.zenrivio.wsstorage.StateManager",
        "com.zenrivio.registration.storage.RegPolicyManager",
    };
    /** Modules whose instance alone goes (their locks stay). */
    private static final String[] INSTANCES = {
        "com.zenrivio.ap.managers.AppPrivacyManager",
        "com.zenrivio.AppPrivacy.cloudscan.RealtimeScanMgr",
    };

    private AppStart() {
    }

    /** Waits for the app's start thread, then runs the work left on the shared pool and main looper (an earlier test's too). */
    public static void awaitStart() throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("FrameworkInit")) {
                thread.join(60000);
            }
        }
        ThreadPoolExecutor pool = (ThreadPoolExecutor) TaskExecutor.getBackgroundExecutor();
        for (int i = 0; i < 1200 && (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()); i++) {
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void forgetFramework() throws Exception {
        awaitStart();
        for (String name : SINGLETONS) {
            for (Field field : Class.forName(name).getDeclaredFields()) {
                int mod = field.getModifiers();
                if (Modifier.isStatic(mod) && !Modifier.isFinal(mod) && !field.getType().isPrimitive()) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        for (String name : INSTANCES) {
            Field instance = Class.forName(name).getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // The licence observers, the started components among them, go with the framework.
        Field observers = Class.forName("com.zenrivio.license.ComponentRegistrar").getDeclaredField("observers");
        observers.setAccessible(true);
        ((java.util.Collection<?>) observers.get(null)).clear();
    }

    /** Starts the application again, as Android does, and waits for its framework. */
    public static FrameworkManager restart() throws Exception {
        forgetFramework();
        Application app = RuntimeEnvironment.getApplication();
        app.onCreate();
        FrameworkManager framework = FrameworkManager.getInstance(app);
        framework.awaitInitialization();
        return framework;
    }
}
