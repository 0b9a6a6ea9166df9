/*
 * A trampoline activity: createLaunchIntent wraps a target intent as an extra of an intent aimed
 * at this class, and onCreate unwraps that extra, starts it and finishes, so the activity only
 * relays one launch.
 */
package com.zenrivio.activitystack;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.zenrivio.android.diagnostics.Log2;

public class ActivityLauncherActivity extends Activity {
    static final Intent createLaunchIntent(Context context, Intent intent) {
        Intent launch = new Intent(context, ActivityLauncherActivity.class);
        launch.putExtra("ala:pack_intent", intent);
        return launch;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent launchIntent = getIntent();

        if (Log2.isLoggable("ActivityLauncherActivity", Log.DEBUG)) {
            Log2.debug("ActivityLauncherActivity", "onCreate(" + launchIntent.toString() + ")");
        }

        // A launch intent without the extra starts nothing, but the activity still finishes below.
        Intent packIntent = (Intent) launchIntent.getParcelableExtra("ala:pack_intent");
        if (packIntent != null) {
            try {
                startActivity(packIntent);
            } catch (Exception e) {
                Log2.warn("ActivityLauncherActivity", "onCreate()", e);
            }
        }

        // This runs even when starting failed, since exceptions above are only logged.
        finish();
    }

}
