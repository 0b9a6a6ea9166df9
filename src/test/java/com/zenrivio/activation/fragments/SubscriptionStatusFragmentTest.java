package com.zenrivio.activation.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.ixsarix.utils.QuaveVexIntents;
import com.zenrivio.license.ComponentRegistrar;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.StateManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionStatusFragmentTest {
    private String summary(SubscriptionStatusFragment fragment) {
        return ((TextView) fragment.getView().findViewById(android.R.id.summary)).getText().toString();
    }

    @Test
    public void statusFollowsTheLicenceTheServerGaveAndAnUnregisteredTapGoesToActivation() {
        Application app = RuntimeEnvironment.getApplication();
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        SubscriptionStatusFragment fragment = new SubscriptionStatusFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();

        assertEquals("Subscription: not activated", summary(fragment));
        assertTrue(fragment.isShown());
        fragment.getView().performClick();
        String first = shadowOf(app).getNextStartedActivity().getAction();
        String second = shadowOf(app).getNextStartedActivity().getAction();
        assertTrue(first + " " + second, QuaveVexIntents.ACTIVATE_PHONE.toString().equals(first)
                || QuaveVexIntents.ACTIVATE_PHONE.toString().equals(second));

        // Registered, with a trial the server granted for three more days, then run out.
        StateManager.getInstance(app).setRegistrationComplete(true);
        long now = System.currentTimeMillis();
        ConfigManager.getInstance(app).setSubscription("1", now + 3 * 86400000L - 60000L, now, true);
        new ComponentRegistrar(app).notifyLicenseChanged();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("Subscription: expires in 3 days", summary(fragment));
        assertFalse(fragment.isShown());

        ConfigManager.getInstance(app).setSubscription("1", now - 1000L, now - 86400000L, true);
        new ComponentRegistrar(app).notifyLicenseChanged();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("Subscription: expired", summary(fragment));
    }
}
