package com.zenrivio.modes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.zenrivio.android.framework.FrameworkManager;
import com.zenrivio.modes.apps.LauncherApps;
import com.zenrivio.modes.apps.ModeCredentials;
import com.zenrivio.modes.apps.ProfileRepository;
import com.zenrivio.resources.R;
import com.zenrivio.wsstorage.StateManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ModeChangeTest {
    private static ChangeModeDialogFragment openChangeDialog(HomeActivity home) {
        home.findViewById(R.id.mode_home_change).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (ChangeModeDialogFragment) home.getSupportFragmentManager().findFragmentByTag("ChangeModeDialogFragment");
    }

    @Test
    public void aLockedModeIsEnteredOnlyWithThePinAndAnOpenOneAtOnce() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        FrameworkManager.getInstance(app).awaitInitialization();
        ModesTest.installApp(app, "com.example.mail", "Mail");
        StateManager.getInstance(app).setUserPinAndNotify("246810");
        LauncherApps launcher = new LauncherApps(app);
        ModeCredentials.setApps(launcher.getAppInfos(launcher.getLauncherActivities(), null));
        new ProfileRepository(app);
        for (String mode : new String[]{"Office", "Kids", "Guest"}) {
            ModeCredentials.savePackages(new ArrayList<>(Arrays.asList("com.example.mail")), app, mode, mode,
                    "Kids".equals(mode) ? 1 : 0);
        }
        launcher.showLauncherAlias();
        ModeCredentials.setCurrentMode("Office", app);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();

        // The locked mode goes through the PIN screen; the mode changes once the PIN is verified.
        openChangeDialog(home).getView().findViewById(R.id.btn_mode2).performClick();
        Intent ask = shadowOf(home).getNextStartedActivity();
        assertEquals(AskMmsPinActivity.class.getName(), ask.getComponent().getClassName());
        assertEquals("Kids", ask.getStringExtra("selectedMode"));
        AskMmsPinActivity askPin = Robolectric.buildActivity(AskMmsPinActivity.class, ask).setup().get();
        ShadowActivity.IntentForResult pin = shadowOf(askPin).getNextStartedActivityForResult();
        assertEquals("com.ixsarix.SHOW_MAIN_MENU_ASK_PIN", pin.intent.getAction());
        shadowOf(askPin).receiveResult(pin.intent, 999, null);
        assertEquals("Kids", ModeCredentials.getCurrentMode(app));
        assertEquals(HomeActivity.class.getName(), shadowOf(askPin).getNextStartedActivity().getComponent().getClassName());

        // An open mode is entered at once.
        shadowOf(app).clearNextStartedActivities();
        openChangeDialog(home).getView().findViewById(R.id.btn_mode3).performClick();
        assertNull(shadowOf(home).getNextStartedActivity());
        assertEquals("Guest", ModeCredentials.getCurrentMode(app));

        // Leaving for the main mode asks for the PIN, and a wrong one keeps the mode.
        openChangeDialog(home).getView().findViewById(R.id.btn_mode1).performClick();
        ask = shadowOf(home).getNextStartedActivity();
        askPin = Robolectric.buildActivity(AskMmsPinActivity.class, ask).setup().get();
        shadowOf(askPin).receiveResult(shadowOf(askPin).getNextStartedActivityForResult().intent, 1, null);
        assertEquals("Guest", ModeCredentials.getCurrentMode(app));
    }
}
