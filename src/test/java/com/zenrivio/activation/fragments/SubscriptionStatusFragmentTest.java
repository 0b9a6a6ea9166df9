package com.zenrivio.activation.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.ixsarix.utils.QuaveVexIntents;
import com.zenrivio.android.framework.FrameworkManager;
import com.zenrivio.app.MainActivity;
import com.ixsarix.fragments.OneClickDownloadMenuFragment;
import com.ixsarix.fragments.SubscriptionInfoMenuFragment;
import com.zenrivio.fragment.toolkit.EntryFragment;
import com.zenrivio.fragment.toolkit.MenuFragment;
import com.zenrivio.license.ComponentRegistrar;
import com.zenrivio.riskrating.RiskLevel;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.StateManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionStatusFragmentTest {
    /** Opens the main screen and finds its fragment of that class. */
    public static <T> T onMainScreen(Application app, Class<T> cls) {
        FragmentActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent("mcafee.intent.action.main").setPackage(app.getPackageName())).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return find(main.getSupportFragmentManager(), cls);
    }

    public static <T> T find(FragmentManager fm, Class<T> cls) {
        for (Fragment f : fm.getFragments()) {
            T found = cls.isInstance(f) ? cls.cast(f) : find(f.getChildFragmentManager(), cls);
            if (found != null) return found;
        }
        return null;
    }

    private static String text(EntryFragment fragment, int id) {
        return ((TextView) fragment.getView().findViewById(id)).getText().toString();
    }

    /** Opens the entry's menu item as the options menu would, then the screen it starts. */
    private static Activity select(FragmentActivity main, MenuFragment entry) throws Exception {
        RoboMenu menu = new RoboMenu(main);
        entry.onCreateOptionsMenu(menu, main.getMenuInflater());
        entry.onPrepareOptionsMenu(menu);
        MenuItem item = menu.getItem(0);
        assertTrue(item.isVisible());
        entry.onOptionsItemSelected(item);
        Intent intent = shadowOf(main.getApplication()).getNextStartedActivity();
        String screen = intent.resolveActivity(main.getPackageManager()).getClassName();
        return Robolectric.buildActivity(Class.forName(screen).asSubclass(Activity.class), intent).setup().get();
    }

    private static void grant(Application app, long expiry, long start) {
        ConfigManager.getInstance(app).setSubscription("1", expiry, start, true);
        new ComponentRegistrar(app).notifyLicenseChanged();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void mainScreenShowsTheLicenceTheServerGaveWithItsBannersAndAnUnregisteredTapGoesToActivation() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        FrameworkManager.getInstance(app).awaitInitialization();
        ConfigManager.getInstance(app).setConfig(ConfigManager.Configuration.ODT_ALLOWED, "true");
        ConfigManager.getInstance(app).setConfig(ConfigManager.Configuration.ODT_RENEWAL_AUTO_CLOSE_TIME, "5");
        FragmentActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent("mcafee.intent.action.main").setPackage(app.getPackageName())).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        SubscriptionStatusFragment status = find(main.getSupportFragmentManager(), SubscriptionStatusFragment.class);
        RenewalExpiredBannerFragment renewal = find(main.getSupportFragmentManager(), RenewalExpiredBannerFragment.class);
        RenewalSucceedBannerFragment renewed = find(main.getSupportFragmentManager(), RenewalSucceedBannerFragment.class);

        assertEquals("Subscription: not activated", text(status, android.R.id.summary));
        assertTrue(status.isShown());
        assertTrue(renewal.isHidden() && renewed.isHidden());
        status.getView().performClick();
        shadowOf(app).getNextStartedActivity(); // the payment screen, the entry's own action
        assertEquals(QuaveVexIntents.ACTIVATE_PHONE.toString(), shadowOf(app).getNextStartedActivity().getAction());

        // Registered, with a trial the server granted for three more days: a closable reminder
        // that opens the renewal.
        StateManager.getInstance(app).setRegistrationComplete(true);
        long now = System.currentTimeMillis();
        grant(app, now + 3 * 86400000L - 60000L, now);
        assertEquals("Subscription: expires in 3 days", text(status, android.R.id.summary));
        assertFalse(status.isShown());
        assertFalse(renewal.isHidden());
        assertEquals("Your trial expires in 3 days", text(renewal, android.R.id.title));
        assertEquals(RiskLevel.Reminding, renewal.getRiskLevel());
        assertEquals(View.VISIBLE, renewal.getView().findViewById(com.zenrivio.resources.R.id.close).getVisibility());
        renewal.getView().performClick();
        assertEquals(QuaveVexIntents.SHOW_PAYMENT_ACTIVITY.toString(), shadowOf(app).getNextStartedActivity().getAction());

        // The subscription entry reaches the billing stand-in, which answers unpaid: no licence change.
        Activity payment = select(main, find(main.getSupportFragmentManager(), SubscriptionInfoMenuFragment.class));
        assertTrue(payment.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(payment).getResultCode());
        assertEquals(1, new ComponentRegistrar(app).getSubscriptionType());

        // Run out: a risk banner that cannot be closed.
        grant(app, now - 1000L, now - 86400000L);
        assertEquals("Subscription: expired", text(status, android.R.id.summary));
        assertEquals("Your trial has expired", text(renewal, android.R.id.title));
        assertEquals(RiskLevel.Risk, renewal.getRiskLevel());
        assertEquals(View.GONE, renewal.getView().findViewById(com.zenrivio.resources.R.id.close).getVisibility());

        // With uptrade supported, the expired licence's upgrade entry goes to payment, unpaid too.
        ConfigManager.getInstance(app).setConfig(ConfigManager.Configuration.UPTRADE_SUPPORTED, "true");
        payment = select(main, find(main.getSupportFragmentManager(), OneClickDownloadMenuFragment.class));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(payment).getResultCode());
        assertEquals(2, new ComponentRegistrar(app).getSubscriptionType());

        // Only a test's own call sets the renewal flag (no purchase goes through): the thank-you
        // banner shows, then closes itself after the auto-close time (5 s).
        FlagObservable.getInstance().setFlag(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(renewed.isHidden());
        assertEquals("Thank you for renewing", text(renewed, android.R.id.title));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(6));
        assertTrue(renewed.isHidden());
    }
}
