package com.zenrivio.modes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.widget.GridView;
import android.widget.TextView;

import com.zenrivio.android.framework.FrameworkManager;
import com.zenrivio.modes.apps.LauncherApps;
import com.zenrivio.modes.apps.ModeCredentials;
import com.zenrivio.modes.apps.ProfileRepository;
import com.zenrivio.resources.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ModesTest {
    static void installApp(Application app, String pkg, String label) {
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = pkg;
        ri.activityInfo.name = pkg + ".Main";
        ri.activityInfo.nonLocalizedLabel = label;
        ri.activityInfo.applicationInfo = new ApplicationInfo();
        ri.activityInfo.applicationInfo.packageName = pkg;
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), ri);
    }

    @Test
    public void chosenAppsOfTheRenamedModeAreAllTheModeLauncherShows() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        FrameworkManager.getInstance(app).awaitInitialization();
        installApp(app, "com.example.mail", "Mail");
        installApp(app, "com.example.game", "Game");

        // The edit screen's steps: the launcher apps, the chosen ones saved, the mode renamed.
        LauncherApps launcher = new LauncherApps(app);
        ModeCredentials.setApps(launcher.getAppInfos(launcher.getLauncherActivities(), null));
        new ProfileRepository(app);
        ModeCredentials.savePackages(new ArrayList<>(Arrays.asList("com.example.mail")), app, "Kids", "Kids", 1);
        assertTrue(ModeCredentials.setProfile(app, "Kids", "School"));
        assertFalse(ModeCredentials.setProfile(app, "Office", "school"));
        assertEquals(1, new ProfileRepository(app).loadProfileMap().get("Kids").getLockState());

        // No mode set yet: there is no mode launcher.
        assertTrue(Robolectric.buildActivity(HomeActivity.class).setup().get().isFinishing());

        // The launch screen's steps: the alias becomes the home screen and the mode is set.
        launcher.showLauncherAlias();
        ModeCredentials.setCurrentMode("School", app);
        assertTrue(ModeCredentials.shouldPromptFor("com.example.game", app));
        assertFalse(ModeCredentials.shouldPromptFor("com.example.mail", app));

        Intent homeIntent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).setPackage(app.getPackageName());
        ResolveInfo resolved = app.getPackageManager().resolveActivity(homeIntent, 0);
        assertEquals(HomeActivity.class.getName(), resolved.activityInfo.targetActivity);

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, homeIntent).setup().get();
        assertFalse(home.isFinishing());
        assertEquals("School", ((TextView) home.findViewById(R.id.mode_home_title)).getText().toString());
        GridView grid = home.findViewById(R.id.mode_home_grid);
        assertEquals("com.example.mail", ((AppInfo) grid.getAdapter().getItem(0)).getPackageName());
        assertNull(grid.getAdapter().getItem(1));
    }
}
