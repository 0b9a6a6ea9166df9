package com.quavevex.suite.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Button;
import android.widget.CheckBox;

import com.zenrivio.resources.R;
import com.zenrivio.wsstorage.StateManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OnBoardingPermissionsTest {

    @Test
    public void permissionRowsAskForTheGrantAndProceedOpensTheQuickTourOnce() {
        Application app = RuntimeEnvironment.getApplication();
        OnBoardingPermissionsActivity screen = Robolectric.buildActivity(OnBoardingPermissionsActivity.class,
                new Intent("mcafee.intent.action.onboarding_permissions").setPackage(app.getPackageName())).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Button proceed = (Button) screen.findViewById(R.id.btn_proceed_action);
        assertFalse(proceed.isEnabled());
        assertEquals(screen.getString(R.string.button_proceed_anyway), proceed.getText().toString());

        screen.findViewById(R.id.ll_draw_overlay_container).performClick();
        assertTrue(((CheckBox) screen.findViewById(R.id.chk_draw_overlay)).isChecked());
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(screen).getNextStartedActivity().getAction());

        proceed.performClick();
        assertTrue(StateManager.getInstance(app).isQuickTourShown());
        Intent tour = shadowOf(screen).getNextStartedActivity();
        assertEquals("com.ixsarix.SHOW_QUICKTOUR", tour.getAction());
        assertTrue(screen.isFinishing());
        // The quick tour is the tutorial screen: its feature pages, and a bar on to the main screen.
        assertEquals(com.zenrivio.app.TutorialActivity.class.getName(),
                app.getPackageManager().resolveActivity(tour, 0).activityInfo.name);
        android.app.Activity tutorial = Robolectric.buildActivity(com.zenrivio.app.TutorialActivity.class, tour).setup().get();
        tutorial.findViewById(R.id.ButtonGoToMainMenu).performClick();
        assertEquals("mcafee.intent.action.main", shadowOf(tutorial).getNextStartedActivity().getAction());
    }
}
