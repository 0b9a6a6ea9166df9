package com.zenrivio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.zenrivio.activity.PlaceholderActivity;
import com.zenrivio.resources.R;
import com.zenrivio.wsstorage.StateManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShellScreensTest {

    private static <T extends Activity> T start(Class<T> cls, Intent intent) {
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static Intent action(String action) {
        Application app = RuntimeEnvironment.getApplication();
        return new Intent(action).setPackage(app.getPackageName());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void splashRunsItsTasksAndOpensOnboardingOnFirstStart() throws Exception {
        SplashActivity splash = start(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
        // The analytics task of the splash flow counted this start.
        assertEquals(1, StateManager.getInstance(splash).getEngagementCount());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(null, shadowOf(splash).peekNextStartedActivity());

        // After the 3 s minimum and the last task (the upgrade check, off the main thread), a start
        // without branding goes to onboarding.
        Intent next = null;
        for (int i = 0; i < 400 && (next = shadowOf(splash).getNextStartedActivity()) == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        assertEquals("mcafee.intent.action.onboarding", next.getAction());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void settingsScreenOpensTitled() {
        SettingsActivity settings = start(SettingsActivity.class, action("mcafee.intent.action.settings.vsm"));
        assertEquals(settings.getString(R.string.menu_settings), text(settings, R.id.pageTitle));
    }

    @Test
    public void notificationCentreClosesWithItsDrawer() {
        // Recreated (saved state): the drawer opens at once.
        NotificationsActivity centre = Robolectric.buildActivity(NotificationsActivity.class, new Intent())
                .create(new android.os.Bundle()).start().resume().visible().get();
        assertTrue(((SlidingDrawer) centre.findViewById(R.id.slider)).isOpened());
        Application app = RuntimeEnvironment.getApplication();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(1, sent.get(sent.size() - 1).getIntExtra("MONETIZATION_RECEIVER_PARAM", 0));

        ((SlidingDrawer) centre.findViewById(R.id.slider)).close();
        sent = shadowOf(app).getBroadcastIntents();
        assertEquals(2, sent.get(sent.size() - 1).getIntExtra("MONETIZATION_RECEIVER_PARAM", 0));
        assertTrue(centre.isFinishing());
    }

    @Test
    public void theMainScreenFinishesTheScreensOpenedBeforeIt() {
        com.zenrivio.android.framework.FrameworkManager.getInstance(RuntimeEnvironment.getApplication())
                .awaitInitialization();
        SettingsActivity settings = start(SettingsActivity.class, action("mcafee.intent.action.settings.vsm"));
        MainActivity main = start(MainActivity.class, action("mcafee.intent.action.main"));
        assertTrue(settings.isFinishing());
        assertTrue(!main.isFinishing());
    }

    @Test
    public void permissionGuideListsTheMissingPermissions() {
        Intent intent = action("mcafee.intent.action.permission_guide")
                .putExtra("permissions", new String[] {"android.permission.CAMERA"})
                .putExtra("title", "Scan needs access");
        PermissionGuideActivity guide = start(PermissionGuideActivity.class, intent);
        assertEquals("Scan needs access", text(guide, R.id.permission_title));
        ViewGroup items = (ViewGroup) guide.findViewById(R.id.permissions);
        assertEquals(1, items.getChildCount());
        assertEquals(guide.getString(R.string.permission_camera),
                ((TextView) items.getChildAt(0).findViewById(R.id.lable)).getText().toString());
    }

    @Test
    public void checkboxPermissionGuideTicksWhatIsGranted() {
        Intent intent = action("mcafee.intent.action.permission_guide_check_box")
                .putExtra("draw_over_other_apps", true)
                .putExtra("title", "Allow drawing");
        PermissionGuideCheckboxActivity guide = start(PermissionGuideCheckboxActivity.class, intent);
        ViewGroup items = (ViewGroup) guide.findViewById(R.id.permissions);
        assertEquals(1, items.getChildCount());
        assertEquals(guide.getString(R.string.permission_draw_over_apps),
                ((TextView) items.getChildAt(0).findViewById(R.id.lable)).getText().toString());
        android.widget.CheckBox check = (android.widget.CheckBox) items.getChildAt(0).findViewById(R.id.cb_permission_guide);
        assertEquals(false, check.isChecked());
        assertEquals(false, guide.findViewById(R.id.permission_centerBtn).isEnabled());
    }

    @Test
    public void buyNowForwarderAsksAnUnregisteredUserToActivateFirst() {
        PlaceholderActivity forwarder = start(PlaceholderActivity.class, action("mcafee.intent.action.placeholder"));
        Intent next = shadowOf(forwarder).getNextStartedActivity();
        assertEquals("mcafee.intent.action.main.menu_buynow", next.getStringExtra("action_after_activation"));
        assertTrue(forwarder.isFinishing());
    }

    @Test
    public void backClosesAScreenThatHasAnEnabledExtension() {
        StateManager.getInstance(RuntimeEnvironment.getApplication()).setBooleanPref("user_registered", true);
        ExtensionFactory.setPluginFactory(new com.zenrivio.assistant.ActivityLifeCycleTrackPluginFactory(null, null));
        try {
            PlaceholderActivity forwarder = start(PlaceholderActivity.class, action("mcafee.intent.action.placeholder"));
            assertTrue(!forwarder.isFinishing());
            forwarder.onBackPressed();
            assertTrue(forwarder.isFinishing());
        } finally {
            ExtensionFactory.setPluginFactory(null);
        }
    }

    @Test
    public void scanPaneOpensFromItsActionAndOffersTheLimitedProtectionSettings() {
        Application app = RuntimeEnvironment.getApplication();
        com.zenrivio.vsm.config.Settings2.getInstance(app).setString("SETTINGS", "OssSwitch", "false");
        // The scan managers, as the VSM component starts them.
        com.zenrivio.vsm.sdk.VirusScanManager.getInstance(app).init(new com.zenrivio.vsm.DefaultBuilder(app, null));
        MainActivity main = start(MainActivity.class, action("mcafee.intent.action.main.vsm"));
        assertEquals(false, main.getSupportFragmentManager().findFragmentByTag("vsm").isHidden());
        // The popup shows beside the main screen's first-scan question.
        java.util.List<String> titles = new java.util.ArrayList<String>();
        for (android.app.Dialog shown : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            titles.add(String.valueOf(shadowOf(shown).getTitle()));
        }
        assertTrue(titles.toString(), titles.contains(main.getString(R.string.vsm_popup_settings_title,
                main.getString(R.string.vsm_state_limited).toLowerCase())));
    }

    @Test
    public void webSecurityPerformanceAndWearableActionsOpenTheirPanes() {
        Application app = RuntimeEnvironment.getApplication();
        String[] panes = {"sa", "sysoptimize", "iot"};
        int[] views = {R.id.pageTitle, R.id.soMemory, R.id.pageSummary};
        for (int i = 0; i < panes.length; i++) {
            Intent intent = action("mcafee.intent.action.main." + panes[i]);
            assertEquals(MainActivity.class.getName(), app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
            MainActivity main = start(MainActivity.class, intent);
            android.support.v4.app.Fragment shown = main.getSupportFragmentManager().findFragmentByTag(panes[i]);
            assertEquals(false, shown.isHidden());
            assertTrue(shown.getView().findViewById(views[i]).isShown());
            assertEquals(false, main.findViewById(R.id.paneEntries).isShown());
            if ("sa".equals(panes[i])) {
                assertEquals(app.getString(R.string.mms_sa_main_title),
                        ((TextView) shown.getView().findViewById(R.id.pageTitle)).getText().toString());
            }
            if ("iot".equals(panes[i])) {
                // Opened, the wearable pane tells of its new feature.
                assertTrue(null != com.zenrivio.android.mmssuite.SAScreensTest.findText(org.robolectric.shadows.ShadowDialog
                        .getLatestDialog().getWindow().getDecorView(), app.getString(R.string.wear_new_feature)));
            }
        }
    }

    /** Whether a shown dialog shows this text. */
    private static boolean dialogShows(String text) {
        for (android.app.Dialog shown : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            if (shown.isShowing() && com.zenrivio.android.mmssuite.SAScreensTest.findText(shown.getWindow().getDecorView(), text) != null) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void hiddenPanesStayQuietAndTheWebSecurityTileOpensTheSaPane() {
        Application app = RuntimeEnvironment.getApplication();
        com.zenrivio.android.framework.FrameworkManager.getInstance(app).awaitInitialization();
        com.zenrivio.monitor.TopAppMonitorTest.enableAccessibilityService(app);
        com.zenrivio.android.mmssuite.SAStorageAgent.getInstance(app).getEditor().putBoolean("protection", false).commit();
        MainActivity main = start(MainActivity.class, action("mcafee.intent.action.main"));
        // Web and Wi-Fi protection are off, the watch feature is new: neither hidden pane speaks.
        String reminder = app.getString(R.string.wifi_sa_popup_settings_title);
        assertEquals(false, dialogShows(app.getString(R.string.wear_new_feature)));
        assertEquals(false, dialogShows(reminder));

        View root = main.getWindow().getDecorView();
        ((View) com.zenrivio.android.mmssuite.SAScreensTest.findText(root, app.getString(R.string.mms_sa_main_title))
                .getParent().getParent()).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        android.support.v4.app.Fragment pane = main.getSupportFragmentManager().findFragmentByTag("sa");
        assertEquals(false, pane.isHidden());
        int panes = 0;
        for (android.support.v4.app.Fragment f : main.getSupportFragmentManager().getFragments()) {
            panes += (f instanceof com.zenrivio.android.mmssuite.SAMMSMainFragment) ? 1 : 0;
        }
        assertEquals(1, panes);
        // The opened pane reminds; its Wi-Fi row opens the same settings again.
        assertTrue(dialogShows(reminder));
        org.robolectric.shadows.ShadowDialog.getLatestDialog().dismiss();
        pane.getView().findViewById(R.id.wifi_state).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialogShows(reminder));
    }

    @Test
    public void settingsSectionsOpenByTheirActionAndFromTheSettingsEntries() {
        Application app = RuntimeEnvironment.getApplication();
        org.robolectric.android.controller.ActivityController<SettingsActivity> controller =
                Robolectric.buildActivity(SettingsActivity.class, action("mcafee.intent.action.settings.wear")).setup();
        SettingsActivity settings = controller.get();
        android.support.v4.app.FragmentManager fm = settings.getSupportFragmentManager();
        assertEquals(false, fm.findFragmentByTag("wear").isHidden());
        assertTrue(fm.findFragmentByTag("vsm").isHidden() && fm.findFragmentByTag("sa").isHidden());

        // Back to the settings' own page: its entry for web security opens that section.
        settings.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(fm.findFragmentByTag("sa").isHidden() && fm.findFragmentByTag("wear").isHidden());
        TextView entry = com.zenrivio.android.mmssuite.SAScreensTest.findText(settings.getWindow().getDecorView(),
                app.getString(R.string.mms_sa_main_title));
        ((View) entry.getParent().getParent()).performClick();
        Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), app.getPackageManager().resolveActivity(next, 0).activityInfo.name);
        // The platform pauses the screen, hands it the intent and resumes it.
        controller.pause().newIntent(next).resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(false, fm.findFragmentByTag("sa").isHidden());
        assertTrue(fm.findFragmentByTag("wear").isHidden());
    }

    @Test
    public void notificationCentreFirstOpenAnimatesItsDrawerOpen() {
        NotificationsActivity centre = Robolectric.buildActivity(NotificationsActivity.class, new Intent()).setup().get();
        SlidingDrawer drawer = (SlidingDrawer) centre.findViewById(R.id.slider);
        drawer.getViewTreeObserver().dispatchOnPreDraw();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(drawer.isOpened());
    }

    @Test
    public void helpMenuOpensTheHelpPagesAtTheScreensSectionWithDisabledFeaturesHidden() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("ws_config", 0).edit().putBoolean("helpEnabled", true).commit();
        MainActivity main = start(MainActivity.class, action("mcafee.intent.action.main"));
        assertTrue(shadowOf(main).clickMenuItem(R.id.menu_help));
        Intent help = shadowOf(main).getNextStartedActivity();
        assertEquals(com.zenrivio.help.HelpActivity.class.getName(),
                app.getPackageManager().resolveActivity(help, 0).activityInfo.name);

        com.zenrivio.help.HelpActivity screen = start(com.zenrivio.help.HelpActivity.class, help);
        View page = screen.findViewById(android.R.id.content);
        while (!(page instanceof android.webkit.WebView)) {
            page = ((ViewGroup) page).getChildAt(0);
        }
        java.io.File file = new java.io.File(app.getFilesDir(), "help.html");
        assertEquals("file://" + file + "#main", shadowOf((android.webkit.WebView) page).getLastLoadedUrl());
        String html = new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8");
        assertTrue(html, html.contains("id=\"main\"") && html.contains(".find {display: none;}"));
    }

    @Test
    public void acceptedSurveyOpensWithItsHashAndTheScreenClosesWhenTheSurveyIsLeftUnanswered() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = action("mcafee.intent.action.survey").putExtra("survey_hash", "H1");
        assertEquals(SurveyActivity.class.getName(), app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        SurveyActivity survey = start(SurveyActivity.class, intent);
        survey.findViewById(R.id.accept_survey_centerBtn).performClick();
        Intent sdk = shadowOf(survey).getNextStartedActivity();
        assertEquals("H1", sdk.getStringExtra("surveyHash"));
        // Accepting starts the survey's next period: it is not due again until then.
        assertEquals(false, new com.ixsarix.utils.SurveyUtils(app).isSurveyTimeDue());

        Activity page = Robolectric.buildActivity(com.calrelor.surveymonkeyandroidsdk.SMFeedbackActivity.class, sdk).setup().get();
        page.onBackPressed();
        shadowOf(survey).receiveResult(sdk, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        assertTrue(survey.isFinishing());
    }
}
