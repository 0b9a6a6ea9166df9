/*
 * Hosts AppDetailsFragment for the app carried as AppData in the "App_Data" extra, and passes all
 * extras to the fragment. The fragment is added only on a fresh create, because a recreated
 * activity gets it back from the fragment manager. While the activity lives, it listens to
 * PrivacySettings and finishes when its package appears in a removal list.
 */
package com.zenrivio.ap.fragments;

import android.content.Intent;
import android.os.Bundle;

import com.zenrivio.AppPrivacy.settings.PrivacySettings;
import com.zenrivio.AppPrivacy.PrivacyEvents;
import com.zenrivio.ap.data.AppData;
import com.zenrivio.app.BaseActivity;
import com.zenrivio.cloudscan.mc20.ReputationResult;

import java.util.List;

public class AppDetailsActivity extends BaseActivity implements PrivacyEvents.Listener {

    private String packageName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        if (intent == null) {
            return;
        }

        super.onCreate(savedInstanceState);

        // The extra must hold an AppData; its package name is kept for finishIfRemoved.
        AppData appData = (AppData)intent.getSerializableExtra("App_Data");
        packageName = appData.pkgName;

        if (savedInstanceState == null) {
            AppDetailsFragment details = new AppDetailsFragment();

            details.setArguments(getIntent().getExtras());

            getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, details)
                .commit();
        }

        // Removed again in onDestroy.
        PrivacySettings.getInstance(AppDetailsActivity.this).addListener((PrivacyEvents.Listener)this);

    }

    @Override
    protected void onDestroy() {
        PrivacySettings.getInstance(AppDetailsActivity.this).removeListener(this);
        super.onDestroy();
    }

    @Override
    public void onCloudScanResults(List<ReputationResult> result) {

    }

    @Override
    public void finishIfRemoved(List<String> pkgs) {

        // Closes the screen when the shown app is among the removed packages.
        if(pkgs.contains(packageName)) {
            finish();
        }
    }
}
