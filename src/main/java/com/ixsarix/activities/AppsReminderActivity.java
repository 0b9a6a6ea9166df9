/*
 * Shows the list of apps passed in the launching intent. InstallReminderAppAdapter both supplies
 * the rows and handles item clicks. The done button just closes the screen.
 */
package com.ixsarix.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.ixsarix.appReminder.InstallReminderAppList;
import com.zenrivio.app.BaseActivity;

public class AppsReminderActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.zenrivio.resources.ResourceIds.LayoutRes.apps_reminder_view);
        setTitle(getString(com.zenrivio.resources.ResourceIds.StringRes.ws_acenter_warning_app_install_main));

        Intent resultToActivity = getIntent();
        // The sender must put the list under exactly this key. If it is absent, the null result is
        // passed to the adapter as is.
        InstallReminderAppList appsList = (InstallReminderAppList) resultToActivity.getParcelableExtra("com.ixsarix.apps_list");

        InstallReminderAppAdapter appListAdapter = new InstallReminderAppAdapter(
                getApplicationContext(), this, appsList);
        ListView appListView = (ListView)findViewById(com.zenrivio.resources.ResourceIds.IdRes.apps_list);

        appListView.setAdapter(appListAdapter);
        // The same adapter object serves as the click listener, so row clicks are handled by the
        // class that built the rows.
        appListView.setOnItemClickListener(appListAdapter);

        Button actionClose = (Button) findViewById(com.zenrivio.resources.ResourceIds.IdRes.action_done);
        actionClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onPause() {

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {

        super.onResume();
    }
}
