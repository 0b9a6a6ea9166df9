package com.ixsarix.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.ListView;

import com.ixsarix.appReminder.InstallReminderAppList;
import com.ixsarix.utils.QuaveVexIntents;
import com.zenrivio.resources.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppsReminderActivityTest {
    @Test
    public void listsTheRemindedAppsAndATapOpensTheirStorePage() {
        Application app = RuntimeEnvironment.getApplication();
        InstallReminderAppList apps = new InstallReminderAppList();
        apps.add("org.example.one");
        apps.add("org.example.two");
        Intent intent = QuaveVexIntents.APP_REMINDER_LIST.getIntent(app).putExtra("com.ixsarix.apps_list", (android.os.Parcelable) apps);
        assertEquals(AppsReminderActivity.class.getName(),
                app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);

        AppsReminderActivity activity = Robolectric.buildActivity(AppsReminderActivity.class, intent).setup().get();
        ListView list = activity.findViewById(R.id.apps_list);
        assertEquals(2, list.getAdapter().getCount());
        list.performItemClick(null, 1, 1);
        assertEquals("market://details?id=org.example.two", shadowOf(app).getNextStartedActivity().getDataString());
    }
}
