package com.zenrivio.endprotection;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zenrivio.app.BaseActivity;
import com.zenrivio.resources.R;
import com.zenrivio.vsm.core.util.PackageLabelHelper;

/**
 * The screen shown over a blocked app (its package in the intent extra
 * "com.zenrivio.endprotection.AbsAppBlocked.pkg"): remove it, see the details, allow it once,
 * close it, or open the settings.
 */
public abstract class AbsAppBlocked extends BaseActivity implements View.OnClickListener {
    protected String packageName;

    protected abstract void onRemove(String pkg);

    protected abstract void onSettings();

    protected abstract void onDetails();

    protected abstract void onAllow();

    protected abstract void onClose();

    protected abstract void onDismiss();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_blocked);
        for (int id : new int[] {R.id.btn_remove, R.id.btn_details, R.id.btn_allow, R.id.btn_close, R.id.settings_link}) {
            findViewById(id).setOnClickListener(this);
        }
        showPackage(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        showPackage(intent);
    }

    private void showPackage(Intent intent) {
        packageName = intent.getStringExtra("com.zenrivio.endprotection.AbsAppBlocked.pkg");
        ((TextView) findViewById(R.id.app_blocked_name)).setText(PackageLabelHelper.getAppName(this, packageName));
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_remove) {
            onRemove(packageName);
        } else if (id == R.id.btn_details) {
            onDetails();
        } else if (id == R.id.settings_link) {
            onSettings();
        } else if (id == R.id.btn_allow) {
            onAllow();
            finish();
        } else if (id == R.id.btn_close) {
            onClose();
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        onDismiss();
        super.onBackPressed();
    }
}
