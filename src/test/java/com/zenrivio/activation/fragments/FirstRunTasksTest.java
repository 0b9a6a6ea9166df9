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
import com.zenrivio.product.ProductInfo;
import com.zenrivio.wsstorage.StateManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FirstRunTasksTest {
    @Test
    public void mainScreenShowsWhatsNewThenTheMlsQuickTour() {
        Application app = RuntimeEnvironment.getApplication();
        FrameworkManager.getInstance(app).awaitInitialization();
        // The build's settings: what's new and MLS on (registration is forced by default).
        app.getSharedPreferences("ws_config", 0).edit().putBoolean("whatsNewEnabled", true)
                .putBoolean("mLSEnabled", true).commit();
        Activity main = Robolectric.buildActivity(MainActivity.class,
                new Intent("mcafee.intent.action.main").setPackage(app.getPackageName())).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // No version seen yet: what's new shows, and the version is kept so it shows once.
        Intent whatsNew = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(QuaveVexIntents.SHOW_WHATS_NEW.toString(), whatsNew.getAction());
        assertEquals(ProductInfo.getString(app, "product_fullVersion"), StateManager.getInstance(app).getVersionName());

        // Once it closes, the quick tour follows: no product code or install id came with the app.
        shadowOf(main).receiveResult(whatsNew, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        Intent tour = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(QuaveVexIntents.SHOW_MLS_QUICKTOUR.toString(), tour.getAction());
        assertEquals(1, tour.getIntExtra("INTENT_EXTRA_MLS_TOUR", 0));
        assertTrue(StateManager.getInstance(app).isMlsQuickTourStarted());
    }
}
