package com.zenrivio.applock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.inputmethodservice.Keyboard;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;

import com.zenrivio.android.framework.FrameworkManager;
import com.zenrivio.applock.app.AppLockViewImpl;
import com.zenrivio.floatingwindow.HomeScreenDeciderTest;
import com.zenrivio.license.ComponentRegistrar;
import com.zenrivio.monitor.MMSAccessibilityService;
import com.zenrivio.monitor.TopAppMonitor;
import com.zenrivio.pinmanager.PinPanel;
import com.zenrivio.resources.R;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.StateManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AppLockTest {
    private static final String BANK = "com.example.bank";

    /** The PIN overlay in front, or null. */
    private static AppLockViewImpl overlay(Application app) {
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            if (v instanceof AppLockViewImpl) {
                return (AppLockViewImpl) v;
            }
        }
        return null;
    }

    private static AppLockViewImpl front(Application app, MMSAccessibilityService service, String pkg,
                                         boolean locked) throws InterruptedException {
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(pkg);
        event.setClassName(pkg + ".Main");
        service.onAccessibilityEvent(event);
        for (int i = 0; i < 1000 && ((overlay(app) != null) != locked
                || !pkg.equals(TopAppMonitor.getInstance(app).getTopAppState().topPackage)); i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        Thread.sleep(20);
        ShadowLooper.idleMainLooper();
        return overlay(app);
    }

    private static void enter(AppLockViewImpl view, String pin) {
        PinPanel panel = view.findViewById(R.id.pin_panel);
        for (char c : pin.toCharArray()) {
            panel.onText(String.valueOf(c));
        }
        panel.onRelease(Keyboard.KEYCODE_DONE);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void lockedAppInFrontAsksForThePinAndLockingPausesForACall() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        FrameworkManager.getInstance(app).awaitInitialization();
        shadowOf(app).grantPermissions("android.permission.READ_PHONE_STATE");
        ShadowSettings.setCanDrawOverlays(true);
        MMSAccessibilityService service = HomeScreenDeciderTest.launcherAndAccessibility(app);
        PackageInfo bank = new PackageInfo();
        bank.packageName = BANK;
        shadowOf(app.getPackageManager()).installPackage(bank);
        StateManager.getInstance(app).setUserPinAndNotify("246810");
        AppLockDataSet.getInstance(app).setExemptPackages(new String[]{BANK});

        // Without the licence nothing is locked.
        ShadowLooper.idleMainLooper();
        assertNull(front(app, service, BANK, false));
        front(app, service, "com.example.launcher", false);
        ConfigManager.getInstance(app).updateSubscription(ConfigManager.LICENSE_PAID, 30, 0, System.currentTimeMillis(), true);
        new ComponentRegistrar(app).notifyLicenseChanged();

        // The right PIN, also typed after a wrong one on the same overlay, lets the app through
        // until it has been left for the relock time.
        AppLockViewImpl first = front(app, service, BANK, true);
        enter(first, "135791");
        assertNotNull(overlay(app));
        enter(first, "246810");
        assertNull(overlay(app));
        front(app, service, "com.example.launcher", false);
        assertNull(front(app, service, BANK, false));
        front(app, service, "com.example.launcher", false);
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);

        // A wrong PIN keeps it locked.
        AppLockViewImpl lock = front(app, service, BANK, true);
        enter(lock, "135791");
        assertNotNull(overlay(app));

        // A ringing call sends the user home and lifts the lock.
        shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_RINGING, "+15550100");
        ShadowLooper.idleMainLooper();
        assertNull(overlay(app));
        Intent home = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.CATEGORY_HOME, home.getCategories().iterator().next());
    }
}
