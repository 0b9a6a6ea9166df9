package com.ixsarix.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.zenrivio.app.BaseActivity;
import com.ixsarix.dataStorage.AppConfigStore;

/**
 * The upgrade screen ForceUpgradeInitializeFragment opens (QuaveVexIntents.FORCE_UPGRADE_ACTIVITY).
 * Upgrade opens the download link the upgrade server gave; Later, shown only when the intent's
 * "force_upgrade" is false, closes the screen with RESULT_OK, which ends the fragment's task.
 */
public class ForceUpgradeActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.zenrivio.resources.ResourceIds.LayoutRes.force_upgrade_view);

        Button upgradeBtn = (Button) findViewById(com.zenrivio.resources.ResourceIds.IdRes.button_upgrade);
        upgradeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String link = AppConfigStore.getInstance(ForceUpgradeActivity.this).getForceUpgradeDownloadUrl();
                Intent goToStore = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                goToStore.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(goToStore);
            }
        });

        Button laterBtn = (Button) findViewById(com.zenrivio.resources.ResourceIds.IdRes.button_later);
        if (getIntent().getBooleanExtra("force_upgrade", true)) {
            laterBtn.setVisibility(View.GONE);
        } else {
            laterBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setResult(Activity.RESULT_OK);
                    finish();
                }
            });
        }
    }
}
