package com.ixsarix.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.ixsarix.apprating.RateTheApp;
import com.zenrivio.resources.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppRatingActivityTest {
    @Test
    public void ratingOpensThePlayStorePageAndTurnsThePopupOff() {
        Application app = RuntimeEnvironment.getApplication();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        RateTheApp.showRatingDialog(host);
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(AppRatingActivity.class.getName(),
                app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);

        AppRatingActivity activity = Robolectric.buildActivity(AppRatingActivity.class, intent).setup().get();
        assertEquals("Rate on Google Play", ((TextView) activity.findViewById(R.id.button_rate)).getText().toString());
        RateTheApp.showFeedbackPopup(true);
        assertTrue(RateTheApp.showFeedbackPopup(app));
        activity.findViewById(R.id.button_rate).performClick();

        Intent market = shadowOf(app).getNextStartedActivity();
        assertEquals("market://details?id=" + app.getPackageName(), market.getDataString());
        assertFalse(RateTheApp.showFeedbackPopup(app));
        assertTrue(activity.isFinishing());
    }
}
