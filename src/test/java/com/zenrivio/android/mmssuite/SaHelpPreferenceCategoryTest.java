package com.zenrivio.android.mmssuite;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.zenrivio.app.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SaHelpPreferenceCategoryTest {

    @Test
    public void saSettingsShowTheHelpOfTheFeaturesTheLicenceGives() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                new Intent("mcafee.intent.action.settings.sa")).setup().get();
        ShadowLooper.idleMainLooper();
        View root = settings.getWindow().getDecorView();
        // Both features in the licence: the general and web sections, then the SA and Wi-Fi ones.
        String help = SAScreensTest.findText(root, "Web and Wi-Fi security keep").getText().toString();
        assertTrue(help, help.contains("checks each site") && help.contains("warning page") && help.contains("Wi-Fi security warns"));
    }
}
