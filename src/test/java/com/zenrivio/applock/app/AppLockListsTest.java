package com.zenrivio.applock.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;
import android.widget.TabHost;

import com.zenrivio.android.framework.FrameworkManager;
import com.zenrivio.applock.AppLockDataSet;
import com.zenrivio.resources.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppLockListsTest {
    private static void install(Application app, String pkg, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        shadowOf(app.getPackageManager()).installPackage(info);
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = pkg;
        ri.activityInfo.name = pkg + ".Main";
        ri.activityInfo.nonLocalizedLabel = label;
        ri.activityInfo.applicationInfo = info.applicationInfo;
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), ri);
    }

    private static ListView shown(AppLockBaseListFragment fragment, int rows) throws InterruptedException {
        ListView list = fragment.getView().findViewById(android.R.id.list);
        for (int i = 0; i < 1000 && (list.getAdapter() == null || list.getAdapter().getCount() != rows); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(rows, list.getAdapter().getCount());
        return list;
    }

    private static AppLockMainTabs openTabs() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        AppLockMainTabs tabs = new AppLockMainTabs();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, tabs).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        return tabs;
    }

    private static AppLockBaseListFragment tab(AppLockMainTabs tabs, int id) {
        return (AppLockBaseListFragment) tabs.getChildFragmentManager().findFragmentById(id);
    }

    @Test
    public void appsPickedOnTheUnlockedTabAreStoredAndListedOnTheLockedTab() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        FrameworkManager.getInstance(app).awaitInitialization();
        install(app, "com.example.bank", "Bank");
        install(app, "com.example.game", "Game");
        AppLockDataSet store = AppLockDataSet.getInstance(app);

        // With nothing locked the screen opens on the unlocked tab.
        AppLockMainTabs tabs = openTabs();
        assertEquals("UnLockedAppsTab", ((TabHost) tabs.getView().findViewById(android.R.id.tabhost)).getCurrentTabTag());
        AppLockBaseListFragment unlocked = tab(tabs, R.id.tab_unlocked_apps);
        // The launcher apps: these two and the suite itself.
        ListView list = shown(unlocked, 3);
        assertFalse(unlocked.getView().findViewById(R.id.btn_action).isEnabled());
        int bank = 0;
        while (!"com.example.bank".equals(((AppEntry) list.getAdapter().getItem(bank)).getPackageName())) {
            bank++;
        }
        list.performItemClick(list.getAdapter().getView(bank, null, list), bank, bank);
        unlocked.getView().findViewById(R.id.btn_action).performClick();
        for (int i = 0; i < 1000 && !store.isLocked("com.example.bank"); i++) {
            Thread.sleep(20);
        }
        assertTrue(store.isLocked("com.example.bank"));
        assertFalse(store.isLocked("com.example.game"));
        shown(unlocked, 2);

        tabs = openTabs();
        assertEquals("LockedAppsTab", ((TabHost) tabs.getView().findViewById(android.R.id.tabhost)).getCurrentTabTag());
        AppLockBaseListFragment locked = tab(tabs, R.id.tab_locked_apps);
        list = shown(locked, 1);
        assertEquals("com.example.bank", ((AppEntry) list.getAdapter().getItem(0)).getPackageName());
    }
}
