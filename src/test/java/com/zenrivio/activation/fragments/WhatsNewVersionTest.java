package com.zenrivio.activation.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.ixsarix.utils.QuaveVexIntents;
import com.zenrivio.android.framework.FrameworkManager;
import com.zenrivio.app.MainActivity;
import com.zenrivio.wsstorage.StateManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** What's new compares the version seen last with the installed one (FirstRunTasksTest: none seen yet). */
@RunWith(RobolectricTestRunner.class)
public class WhatsNewVersionTest {
    @Test
    public void anOlderVersionThanTheOneSeenShowsNoWhatsNew() {
        Application app = RuntimeEnvironment.getApplication();
        FrameworkManager.getInstance(app).awaitInitialization();
        app.getSharedPreferences("ws_config", 0).edit().putBoolean("whatsNewEnabled", true).commit();
        // 2.0 was seen; 1.5 is installed now (lower major, higher minor).
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.5";
        StateManager.getInstance(app).setVersionName("2.0");
        Activity main = Robolectric.buildActivity(MainActivity.class,
                new Intent("mcafee.intent.action.main").setPackage(app.getPackageName())).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertTrue(started == null || !QuaveVexIntents.SHOW_WHATS_NEW.toString().equals(started.intent.getAction()));
        assertEquals("2.0", StateManager.getInstance(app).getVersionName());
    }
}
