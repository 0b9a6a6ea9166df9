package com.zenrivio.ap.fragments;

import android.os.Bundle;

import com.zenrivio.app.BaseActivity;

/**
 * The privacy app lists (risky and all apps, as tabs), opened from the privacy pane's reminder.
 */
public class AppListActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, new AppFragmentTabs()).commit();
        }
    }
}
