package com.zenrivio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.ixsarix.fragments.LogInActionBarFragment;
import com.ixsarix.utils.QuaveVexIntents;
import com.zenrivio.activation.fragments.SubscriptionStatusFragmentTest;
import com.zenrivio.android.framework.FrameworkManager;
import com.zenrivio.resources.R;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.StateManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The header menus of the main screen, each chosen as a user does.
 */
@RunWith(RobolectricTestRunner.class)
public class MainMenusTest {

    private Application app;

    @Before
    public void startApp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        FrameworkManager.getInstance(app).awaitInitialization();
    }

    private MainActivity openMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent("mcafee.intent.action.main").setPackage(app.getPackageName())).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    private static WebView webView(View view) {
        while (!(view instanceof WebView)) {
            view = ((ViewGroup) view).getChildAt(((ViewGroup) view).getChildCount() - 1);
        }
        return (WebView) view;
    }

    @Test
    public void aboutShowsTheProductAndItsVersion() {
        MainActivity main = openMain();
        assertTrue(shadowOf(main).clickMenuItem(R.id.menu_about));
        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(about.isShowing());
        assertEquals(main.getString(R.string.menu_about), shadowOf(about).getTitle().toString());
        // Not the full version: the simplified text, with the manifest's version name and code.
        assertEquals("Suite\nVersion 1.0 (build 1)\n\nFeedback: https://home.vendor.example/feedback\n"
                + "Legal notices: https://www.vendor.example/consumer/en-us/legal.html\n\nCopyright The Suite developers. All rights reserved.",
                shadowOf(about).getMessage().toString());
    }

    @Test
    public void tutorialOpensTheTutorialScreenWhosePagesShowAndWhoseBarLeadsToTheMainScreen() throws Exception {
        app.getSharedPreferences("ws_config", 0).edit().putBoolean("tutorialEnabled", true).commit();
        MainActivity main = openMain();
        assertTrue(shadowOf(main).clickMenuItem(R.id.menu_tutorial));
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals("main", intent.getStringExtra("TUTORIAL_CONTEXT"));
        assertEquals(TutorialActivity.class.getName(),
                app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);

        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class, intent).setup().get();
        tutorial.findViewById(R.id.tutorialVsm).performClick();
        AlertDialog page = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(tutorial.getString(R.string.securityscan_string), shadowOf(page).getTitle().toString());
        String url = shadowOf(webView(page.findViewById(android.R.id.custom))).getLastLoadedUrl();
        String html = new String(Files.readAllBytes(Paths.get(Uri.parse(url).getPath())), "UTF-8");
        assertTrue(html, html.contains("Scan now"));

        tutorial.findViewById(R.id.ButtonGoToMainMenu).performClick();
        Intent next = shadowOf(tutorial).getNextStartedActivity();
        assertEquals("mcafee.intent.action.main", next.getAction());
        assertTrue(tutorial.isFinishing());
    }

    @Test
    public void settingsOpensTheSettingsScreenAtTheScanSection() {
        MainActivity main = openMain();
        assertTrue(shadowOf(main).clickMenuItem(R.id.menu_settings));
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals("mcafee.intent.action.settings.vsm", intent.getAction());
        assertEquals(SettingsActivity.class.getName(),
                app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
    }

    @Test
    public void licenseAgreementOpensTheLegalPageInABrowser() {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor.example/consumer/en-us/legal.html"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "org.example.browser";
        browser.activityInfo.name = "Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(view, browser);
        MainActivity main = openMain();
        assertTrue(shadowOf(main).clickMenuItem(R.id.menu_license_agreement));
        assertEquals(view.getData(), shadowOf(main).getNextStartedActivity().getData());
    }

    @Test
    public void openSourceLicensesOpenTheListOfThisPackageAndVersion() {
        MainActivity main = openMain();
        assertTrue(shadowOf(main).clickMenuItem(R.id.menu_open_source_licenses));
        Uri page = shadowOf(main).getNextStartedActivity().getData();
        assertEquals(app.getPackageName(), page.getQueryParameter("pkgname"));
    }

    @Test
    public void shareOffersTheShareTextToTheChosenApp() {
        MainActivity main = openMain();
        assertTrue(shadowOf(main).clickMenuItem(main.getResources().getInteger(R.integer.menu_share)));
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(app.getString(R.string.general_share_sl), send.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void logInOffersActivationToAnUnregisteredUserAndTheSubscriptionOnceRegistered() throws Exception {
        ConfigManager.getInstance(app).setConfig(ConfigManager.Configuration.FORCE_REGISTRATION, "false");
        MainActivity main = openMain();
        LogInActionBarFragment login = SubscriptionStatusFragmentTest.find(main.getSupportFragmentManager(),
                LogInActionBarFragment.class);
        assertEquals(main.getString(R.string.main_menu_login), loginItem(main, login).getTitle().toString());
        assertTrue(shadowOf(main).clickMenuItem(R.id.menu_login));
        assertEquals(QuaveVexIntents.ACTIVATE_PHONE.toString(), shadowOf(main).getNextStartedActivity().getAction());

        StateManager.getInstance(app).setRegistrationComplete(true);
        assertEquals(main.getString(R.string.ws_payment_sub_info), loginItem(main, login).getTitle().toString());
        assertTrue(shadowOf(main).clickMenuItem(R.id.menu_login));
        assertEquals(QuaveVexIntents.SHOW_PAYMENT_ACTIVITY.toString(), shadowOf(main).getNextStartedActivity().getAction());
    }

    private static MenuItem loginItem(MainActivity main, LogInActionBarFragment login) {
        RoboMenu menu = new RoboMenu(main);
        login.onCreateOptionsMenu(menu, main.getMenuInflater());
        MenuItem item = menu.findItem(R.id.menu_login);
        assertTrue(item.isVisible());
        return item;
    }
}
