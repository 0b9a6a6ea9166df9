package com.zenrivio.applock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.widget.TabHost;

import com.ixsarix.core.SystemEventsTest;
import com.zenrivio.app.MainActivity;
import com.zenrivio.applock.app.AppLockFragment;
import com.zenrivio.floatingwindow.HomeScreenDeciderTest;
import com.zenrivio.resources.R;
import com.zenrivio.wsstorage.StateManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AppLockScreenTest {
    /** The pane of this class that the screen shows, or null. */
    public static <T extends Fragment> T pane(MainActivity main, Class<T> type) {
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        return null;
    }

    /** Opens the privacy pane of the main screen and taps the entry of this id; the PIN is given. */
    public static MainActivity openEntry(int entryId) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent("mcafee.intent.action.main.privacy")).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ((ViewGroup) main.findViewById(entryId)).getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult pin = shadowOf(main).getNextStartedActivityForResult();
        assertEquals("com.ixsarix.SHOW_MAIN_MENU_ASK_PIN", pin.intent.getAction());
        shadowOf(main).receiveResult(pin.intent, 999, null);
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    @Test
    public void theAppLockEntryOfThePrivacyPaneOpensTheTabsAfterThePin() {
        Application app = SystemEventsTest.activatePaid();
        StateManager.getInstance(app).setBooleanPref("user_registered", true);
        HomeScreenDeciderTest.launcherAndAccessibility(app);

        MainActivity main = openEntry(R.id.applockEntry);
        AppLockFragment lock = pane(main, AppLockFragment.class);
        assertNotNull(lock);
        assertEquals("UnLockedAppsTab", ((TabHost) lock.getView().findViewById(android.R.id.tabhost)).getCurrentTabTag());
    }

    @Test
    public void thePinIsAskedAgainWhenTheAppComesBackAfterItWasLeft() throws Exception {
        // A fresh start, so no screen an earlier test left open keeps the app in view.
        com.zenrivio.android.framework.AppStart.restart();
        Application app = SystemEventsTest.activatePaid();
        ActivityController<MainActivity> screen = openAppLockAfterThePin(app);
        MainActivity main = screen.get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, shadowOf(main).peekNextStartedActivityForResult());

        // Away from the app for longer than its session lasts: a new session asks again.
        screen.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        screen.restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("com.ixsarix.SHOW_MAIN_MENU_ASK_PIN", shadowOf(main).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void theAppLockPageClosesWhenItComesBackWithAccessibilityOff() {
        Application app = SystemEventsTest.activatePaid();
        ActivityController<MainActivity> screen = openAppLockAfterThePin(app);
        MainActivity main = screen.get();
        assertNotNull(pane(main, AppLockFragment.class));

        // Accessibility is turned off while the app is away: back in front, the page is left.
        screen.pause().stop();
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 0);
        screen.restart().start().resume();
        assertNull(pane(main, AppLockFragment.class));
    }

    /** The privacy pane's app lock entry, opened on the paid, registered app and passed with the PIN. */
    private static ActivityController<MainActivity> openAppLockAfterThePin(Application app) {
        StateManager.getInstance(app).setBooleanPref("user_registered", true);
        HomeScreenDeciderTest.launcherAndAccessibility(app);
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class,
                new Intent("mcafee.intent.action.main.privacy")).setup();
        MainActivity main = screen.get();
        shadowOf(Looper.getMainLooper()).idle();
        ((ViewGroup) main.findViewById(R.id.applockEntry)).getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult pin = shadowOf(main).getNextStartedActivityForResult();
        shadowOf(main).receiveResult(pin.intent, 999, null);
        return screen;
    }
}
