package com.zenrivio.ap.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import com.zenrivio.android.framework.AppStart;
import com.zenrivio.android.framework.FrameworkManager;
import com.zenrivio.ap.data.AppData;
import com.zenrivio.ap.managers.AppPrivacyManager;
import com.zenrivio.ap.managers.AppPrivacyManagerTest;
import com.zenrivio.app.MainActivity;
import com.zenrivio.resources.R;
import com.zenrivio.vsm.config.Settings2;
import com.zenrivio.vsm.sdk.DeviceScanTest;
import com.zenrivio.vsm.sdk.RealtimeScanTest;

import cloudscanserver.CloudScanServerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The privacy report: the privacy pane of the main screen, the notable apps by rating, an app's
 * details screen and the auto-scan of new apps with its setting.
 */
@RunWith(RobolectricTestRunner.class)
public class AppPrivacyScreensTest {
    /** Tells when the privacy manager has taken a reputation for the app, or (pkg null) has completed its first scan. */
    private static CountDownLatch listen(final AppPrivacyManager apm, final String pkg) {
        final CountDownLatch done = new CountDownLatch(1);
        apm.addListener(new AppPrivacyManager.PrivacyListener() {
            public void onPrivacyStateChanged(int flags) {
                if (pkg == null && apm.getFirstRunState() == 2) {
                    done.countDown();
                }
            }

            public void onItemsChanged(List<String> pkgNames) {
                if (pkgNames.contains(pkg)) {
                    done.countDown();
                }
            }

            public void onItemsRemoved(List<String> pkgNames) {
            }
        });
        return done;
    }

    /** Installs the app and waits up to the given seconds for its reputation: long where a lookup is due, short where none is. */
    private static int installAndCount(Application app, AppPrivacyManager apm, String pkg, int seconds) throws Exception {
        CountDownLatch looked = listen(apm, pkg);
        DeviceScanTest.install(app, pkg);
        RealtimeScanTest.deliver(app, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg)));
        looked.await(seconds, TimeUnit.SECONDS);
        return apm.getThreatCount();
    }

    /** Installs the ads, tracker and notes apps and waits for the privacy manager's first scan of them. */
    private static AppPrivacyManager scanThreeApps(Application app) throws Exception {
        for (String pkg : new String[] {"com.example.ads", "com.example.tracker", "com.example.notes"}) {
            DeviceScanTest.install(app, pkg);
        }
        AppPrivacyManager apm = AppPrivacyManager.getInstance(app);
        CountDownLatch scanned = listen(apm, null);
        apm.startInitialScan();
        assertTrue(apm.getFirstRunState() == 2 || scanned.await(60, TimeUnit.SECONDS));
        return apm;
    }

    @Test
    public void privacyPaneListsTheRiskyAppsAndTheDetailsShowTheirReputation() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A new-app scan waits for every earlier scan: an earlier test's scans and its app's receivers go.
        AppStart.restart();
        CloudScanServerStandIn server = AppPrivacyManagerTest.startCloud(app);
        try {
            AppPrivacyManager apm = scanThreeApps(app);

            MainActivity main = Robolectric.buildActivity(MainActivity.class,
                    new Intent("mcafee.intent.action.main.privacy")).setup().get();
            TextView reminder = main.findViewById(R.id.reminder);
            assertEquals("2 apps may put your privacy at risk.", reminder.getText().toString().trim());
            TextView autoscan = main.findViewById(R.id.autoscan_status);
            assertTrue(autoscan.getText().toString(), autoscan.getText().toString().trim().endsWith(app.getString(R.string.state_on)));
            // Auto-scan on: a new app is looked up as it is installed; off: it is not (the virus
            // scan's own cloud lookups of new apps aside).
            Settings2.getInstance(app).set("SETTINGS", "CloudScan", "false");
            assertEquals(3, installAndCount(app, apm, "com.example.tracker2", 60));
            apm.disableRealtimeScan();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(autoscan.getText().toString().trim().endsWith(app.getString(R.string.state_off)));
            assertEquals(3, installAndCount(app, apm, "com.example.tracker3", 3));

            List<AppData> apps = new ArrayList<AppData>();
            apm.loadNotableApps(apps);
            assertEquals(3, apps.size());
            assertEquals("com.example.ads", apps.get(2).pkgName);
            AppDetailsActivity details = Robolectric.buildActivity(AppDetailsActivity.class,
                    new Intent("mcafee.intent.action.ap.appdetails").putExtra("App_Data", apps.get(0))).setup().get();
            assertEquals("Privacy: Ads (rating 4)",
                    ((TextView) details.findViewById(R.id.ap_details_category)).getText().toString());
        } finally {
            server.stop();
        }
    }

    @Test
    public void detailsScreenClosesWhenItsAppIsRemovedAfterARotation() {
        Application app = RuntimeEnvironment.getApplication();
        FrameworkManager.getInstance(app).awaitInitialization();
        ActivityController<AppDetailsActivity> details = Robolectric.buildActivity(AppDetailsActivity.class,
                new Intent("mcafee.intent.action.ap.appdetails").putExtra("App_Data", new AppData("com.example.notes", 1))).setup();
        details.recreate();
        AppPrivacyManager.getInstance(app).onPackagesRemoved(Collections.singletonList("com.example.notes"));
        assertTrue(details.get().isFinishing());
    }

    /** Lets the lists load or filter on their threads until the list shows what is expected. */
    private static String settle(ExpandableListView list, String expected) throws Exception {
        for (int i = 0; i < 200 && (list.getExpandableListAdapter() == null
                || !expected.equals(titles((AppGroupListAdapter) list.getExpandableListAdapter()))); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return list.getExpandableListAdapter() == null ? null : titles((AppGroupListAdapter) list.getExpandableListAdapter());
    }

    /** The list's groups with this test's apps (the privacy manager may keep others' apps). */
    private static String titles(AppGroupListAdapter list) {
        StringBuilder b = new StringBuilder();
        for (int g = 0; g < list.getGroupCount(); g++) {
            StringBuilder apps = new StringBuilder();
            for (AppData a : list.getGroup(g).apps) {
                String name = a.pkgName.substring(a.pkgName.lastIndexOf('.') + 1);
                apps.append(name.matches("ads|tracker|notes") ? " " + name : "");
            }
            b.append(apps.length() > 0 ? list.getGroup(g).title + ":" + apps + ";" : "");
        }
        return b.toString();
    }

    @Test
    public void reminderOpensTheRiskyAndAllAppListsSortedAndFiltered() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        FrameworkManager.getInstance(app).awaitInitialization();
        CloudScanServerStandIn server = AppPrivacyManagerTest.startCloud(app);
        try {
            AppPrivacyManager apm = scanThreeApps(app);
            MainActivity main = Robolectric.buildActivity(MainActivity.class,
                    new Intent("mcafee.intent.action.main.privacy")).setup().get();
            main.findViewById(R.id.reminder_pane).performClick();
            Intent open = shadowOf(app).getNextStartedActivity();
            assertEquals(AppListActivity.class.getName(), open.resolveActivity(app.getPackageManager()).getClassName());
            AppListActivity lists = Robolectric.buildActivity(AppListActivity.class, open).setup().get();

            // Risky apps first, the highest rating on top.
            AppFragmentTabs tabs = (AppFragmentTabs) lists.getSupportFragmentManager().getFragments().get(0);
            RiskyAppListFragment risky = (RiskyAppListFragment) tabs.getChildFragmentManager().findFragmentById(R.id.tab_risky_app);
            assertEquals("RiskyAppTab", ((TabHost) lists.findViewById(android.R.id.tabhost)).getCurrentTabTag());
            assertEquals("Privacy rating 4: tracker;Privacy rating 3: ads;",
                    settle(risky.getExpandableListView(), "Privacy rating 4: tracker;Privacy rating 3: ads;"));

            ((TabHost) lists.findViewById(android.R.id.tabhost)).setCurrentTabByTag("AllAppTab");
            AllAppListFragment all = (AllAppListFragment) tabs.getChildFragmentManager().findFragmentById(R.id.tab_all_app);
            ExpandableListView list = all.getExpandableListView();
            assertEquals("Privacy rating 4: tracker;Privacy rating 3: ads;Privacy rating 1: notes;",
                    settle(list, "Privacy rating 4: tracker;Privacy rating 3: ads;Privacy rating 1: notes;"));
            ((Spinner) all.getView().findViewById(R.id.spinner_sort_app)).setSelection(1);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("C: ads notes tracker;", titles((AppGroupListAdapter) list.getExpandableListAdapter()));
            ((Spinner) all.getView().findViewById(R.id.spinner_sort_app)).setSelection(2);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("Ads: ads notes tracker;", titles((AppGroupListAdapter) list.getExpandableListAdapter()));
            ((EditText) all.getView().findViewById(R.id.filter_app)).setText("TRACK");
            assertEquals("Ads: tracker;", settle(list, "Ads: tracker;"));

            // An app opens its details.
            list.performItemClick(null, 1, 0);
            Intent details = shadowOf(app).getNextStartedActivity();
            assertEquals("mcafee.intent.action.ap.appdetails", details.getAction());
            assertEquals("com.example.tracker", ((AppData) details.getSerializableExtra("App_Data")).pkgName);
        } finally {
            server.stop();
        }
    }
}
