package com.zenrivio.applock;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import com.ixsarix.core.SystemEventsTest;
import com.zenrivio.app.MainActivity;
import com.zenrivio.resources.R;
import com.zenrivio.wsstorage.StateManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppLockEntryTest {
    private static Intent tapEntry(MainActivity main) {
        ((ViewGroup) main.findViewById(R.id.applockEntry)).getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void theEntryAsksForActivationThenForAccessibilityBeforeTheLockScreen() {
        Application app = SystemEventsTest.activatePaid();
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent("mcafee.intent.action.main.privacy")).setup().get();

        // Not registered: activation, then back to the privacy screen.
        Intent activate = tapEntry(main);
        assertEquals("com.ixsarix.ACTIVATE_PHONE", activate.getAction());
        assertEquals(3, activate.getIntExtra("trigger_id", 0));
        assertEquals("mcafee.intent.action.main.privacy", activate.getStringExtra("action_after_activation"));

        // Registered, but without the accessibility service no app in front can be seen: the guide.
        StateManager.getInstance(app).setBooleanPref("user_registered", true);
        Intent guide = tapEntry(main);
        assertEquals("mcafee.intent.action.accessibility_guide", guide.getAction());
        assertEquals("App Lock", guide.getStringExtra("initiate-feature"));
    }
}
