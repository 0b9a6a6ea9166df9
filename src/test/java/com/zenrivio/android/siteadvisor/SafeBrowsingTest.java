package com.zenrivio.android.siteadvisor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.TextView;

import com.zenrivio.android.framework.FrameworkManager;
import com.zenrivio.android.mmssuite.SAStorageAgent;
import com.zenrivio.android.siteadvisor.service.SiteAdvisorController;
import com.zenrivio.android.siteadvisor.service.SiteAdvisorService;
import com.zenrivio.android.ui.AboutActivity;
import com.zenrivio.android.ui.BrowserToastNotification;
import com.zenrivio.android.ui.StartBrowsingDialog;
import com.zenrivio.license.ComponentRegistrar;
import com.zenrivio.resources.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SafeBrowsingTest {
    @Test
    public void webProtectionTurnsOnWithItsFeatureAndOffWithItsSetting() {
        Application app = RuntimeEnvironment.getApplication();
        FrameworkManager.getInstance(app).awaitInitialization();
        // Web protection is a feature that needs no activation: the SA component started it.
        assertTrue(new ComponentRegistrar(app).isFeatureEnabled(app.getString(R.string.feature_sa)));
        assertTrue(SiteAdvisorController.getInstance(app).isRunning());
        assertEquals(SiteAdvisorService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        SAStorageAgent.getInstance(app).getEditor().putBoolean("protection", false).commit();
        assertFalse(SiteAdvisorController.getInstance(app).isRunning());
        assertFalse(SAStorageAgent.getInstance(app).getBoolean("protection", true));
        SAStorageAgent.getInstance(app).getEditor().putBoolean("protection", true).commit();
        assertTrue(SiteAdvisorController.getInstance(app).isRunning());
    }

    @Test
    public void aboutToastAndStartBrowsingScreens() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        android.view.ViewGroup root = (android.view.ViewGroup) ((android.view.ViewGroup) about.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(app.getString(R.string.sa_about_title), ((TextView) root.getChildAt(0)).getText().toString());

        Robolectric.buildActivity(BrowserToastNotification.class).setup();
        TextView toastText = ShadowToast.getLatestToast().getView().findViewById(R.id.text);
        assertTrue(toastText.getText().toString().endsWith("is checking the pages you visit."));

        ComponentName main = new ComponentName("com.android.browser", "com.android.browser.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
        StartBrowsingDialog dialog = Robolectric.buildActivity(StartBrowsingDialog.class).setup().get();
        Intent opened = null;
        for (int i = 0; i < 200 && opened == null; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
            opened = shadowOf(app).getNextStartedActivity();
        }
        assertEquals("com.android.browser", opened.getComponent().getPackageName());
        for (int i = 0; i < 400 && !dialog.isFinishing(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(dialog.isFinishing());
    }
}
