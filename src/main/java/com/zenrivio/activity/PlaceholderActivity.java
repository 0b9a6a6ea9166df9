/*
 * Acts as a pass-through that may report a payment trigger and then routes the user towards the
 * buy-now screen. onCreate maps the MONETIZATION_TRIGGER extra to a report category, sends a
 * payment_flow_trigger event only when a category was found, and then calls launchBuyNow through
 * ensureRebuildTask. Unregistered users are sent to phone activation first, with the buy-now
 * action attached; registered users go straight to buy-now.
 */
package com.zenrivio.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.zenrivio.actionbar.ActionBarCallbacks;
import com.zenrivio.activityplugins.ActivityPluginCallbacks;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.app.BaseActivity;
import com.zenrivio.app.GuideIntentFactory;
import com.zenrivio.config.PreferenceUtils;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManager2;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.builder.ReportBuilder;
import com.ixsarix.utils.QuaveVexIntents;

public class PlaceholderActivity extends BaseActivity implements
        ActionBarCallbacks, ActivityPluginCallbacks {

    public String tag = PlaceholderActivity.class.getSimpleName();

    private void reportPaymentTrigger(String triggerName) {
        ReportManager2 delegate = null;
        delegate = new ReportManagerDelegate(this);

        if (delegate.isAvailable2()) {
            Report report = null;
            report = ReportBuilder.create("event");
            report.putField("event", "payment_flow_trigger");
            report.putField("feature", "General");

            report.putField("category", "Payment");
            report.putField("action", "Payment Triggered");
            report.putField("trigger", triggerName);
            report.putField("interactive", String.valueOf(true));
            report.putField("userInitiated", String.valueOf(true));
            delegate.report2(report);
        }
    }

    private void ensureRebuildTask() {
        launchBuyNow(this);
    }

    public void launchBuyNow(Activity act) {
        // The user_registered preference decides the route; an unregistered user gets the
        // activation screen with trigger_id 4 and the buy-now action to run after activation, and
        // this activity finishes. For a registered user the buy-now activity is started and this
        // activity stays open.
        if (!PreferenceUtils.getBoolean(act, "user_registered")) {
            // not registered yet: activate first, then go to buy now
            Bundle b = new Bundle();
            b.putInt("trigger_id", 4);
            b
                    .putString("action_after_activation",
                            "mcafee.intent.action.main.menu_buynow");
            startIntentAction(act,
                    QuaveVexIntents.ACTIVATE_PHONE.toString(), b);
            finish();
            return;
        }
        startActivity(GuideIntentFactory.createIntent(this,
                "mcafee.intent.action.main.menu_buynow"));
    }

    public void startIntentAction(Activity act, String action, Bundle b) {
        // A null action starts nothing.
        if (action != null) {
            try {
                Intent intent = GuideIntentFactory.createIntent(act,
                        action);
                // FLAG_ACTIVITY_NEW_TASK is set only when extras are given.
                if (b != null) {
                    intent.putExtras(b);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                act.startActivity(intent);
            } catch (Exception e) {
                if (Log2.isLoggable(tag, Log.DEBUG)) {
                    Log2.debug(tag, "startActivity(" + action + ")", e);
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String categoryForReport = "";
        String triggerValue = getIntent().getStringExtra(
                "MONETIZATION_TRIGGER");
        // Example: MONETIZATION_TRIGGER_WIDGET gives Monetization Ad Widget Go Premium; a missing
        // or other value leaves the category empty, and no report is sent.
        if ("MONETIZATION_TRIGGER_NOTIFICATION".equals(triggerValue)) {
            categoryForReport = "Monetization Ad Notification Go Premium";
        }
        if ("MONETIZATION_TRIGGER_WIDGET".equals(triggerValue)) {
            categoryForReport = "Monetization Ad Widget Go Premium";
        }
        if (!TextUtils.isEmpty(categoryForReport)) {
            reportPaymentTrigger(categoryForReport);
        }
        ensureRebuildTask();
    }
}
