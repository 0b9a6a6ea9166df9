/*
 * Shows the data-monetization consent dialog and reports what happens to it as analytics events.
 * onCreate reads the trigger name from the intent extras and may finish at once with RESULT_OK;
 * otherwise it builds the dialog, wires the allow button and reports a requested event. Between
 * onStart and onStop the activity listens to the datam.cfg storage, and a change of the acceptance
 * status key finishes it once the checker reports consent accepted. onDestroy reports a declined
 * event whenever the checker still reports consent as not accepted, so the declined event depends
 * on stored state and not on which control closed the dialog.
 */
package com.zenrivio.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.zenrivio.actionbar.ActionBarCallbacks;
import com.zenrivio.android.collect.UiThread;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.android.settings.EditableStorage;
import com.zenrivio.android.settings.StorageManagerDelegate;
import com.zenrivio.app.BaseActivity;
import com.zenrivio.datareport.ConsentContent;
import com.zenrivio.datareport.DataMonetizationSettings;
import com.zenrivio.datareport.DataReportChecker;
import com.zenrivio.resources.ResourceIds;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManager2;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.builder.ReportBuilder;

/**
 * The activity to show Data Monetization consent
 * 
 */
public class ConsentDialogActivity extends BaseActivity implements
        ActionBarCallbacks, EditableStorage.ChangeListener {

    /**
     * Finishes this activity with RESULT_OK once the consent has been
     * accepted
     */
    private void checkConsentAndFinish(final Context context) {
        Log2.debug("ConsentDialogActivity", "checkConsentShow");
        // The check and finish run inside a Runnable handed to UiThread.post, so setResult and
        // finish are called from the posted task rather than directly from the storage callback.
        UiThread.post(new Runnable() {
            @Override
            public void run() {
                if (DataReportChecker.isConsentAccepted(context)) {
                    setResult(Activity.RESULT_OK);
                    finish();
                }
            }
        });
    }

    /**
     * Reports that the consent was requested
     */
    private void ensureRebuildTask() {

        // A new delegate is built on the application context for each report, and nothing is sent
        // when it reports itself unavailable.
        ReportManager2 delegate = new ReportManagerDelegate(
                getApplicationContext());

        if (delegate.isAvailable2()) {
            Report report = ReportBuilder.create("event");

            report.putField("event", "data_monetization_requested");

            report.putField("feature", "General");

            // When the activity started without extras, triggerName is still null, the equals test
            // fails and the event is reported as Main Screen.
            if ("notificaton".equals(triggerName)) {
                report.putField("trigger", "Notification");
            } else {
                report.putField("trigger", "Main Screen");
            }

            report.putField("category", "Data Monetization");

            report.putField("action", "Data Monetization - Requested");

            report.putField("interactive", String.valueOf(true));

            report.putField("userInitiated", String.valueOf(true));

            delegate.report2(report);

        }

    }

    /**
     * Reports that the consent was accepted
     */
    private void rebuildOptionMenu() {
        ReportManager2 delegate = new ReportManagerDelegate(
                getApplicationContext());

        if (delegate.isAvailable2()) {
            Report report = ReportBuilder.create("event");

            report.putField("event", "data_monetization_accepted");

            report.putField("feature", "General");

            if ("notificaton".equals(triggerName)) {
                report.putField("trigger", "Notification");
            } else {
                report.putField("trigger", "Main Screen");
            }

            report.putField("category", "Data Monetization");

            report.putField("action", "Data Monetization - Accepted");

            report.putField("interactive", String.valueOf(true));

            report.putField("userInitiated", String.valueOf(true));

            // The desired field is true here and false in the declined report, which separates the
            // two outcomes besides the event and action names.
            report.putField("desired", String.valueOf(true));

            delegate.report2(report);

        }
    }

    /**
     * Reports that the consent was declined
     */
    private void initDecorDelegate() {
        ReportManager2 rm2 = null;

        rm2 = new ReportManagerDelegate(getApplicationContext());

        if (rm2.isAvailable2()) {
            Report report = ReportBuilder.create("event");

            report.putField("event", "data_monetization_declined");

            report.putField("feature", "General");

            if ("notificaton".equals(triggerName)) {
                report.putField("trigger", "Notification");
            } else {
                report.putField("trigger", "Main Screen");
            }

            report.putField("category", "Data Monetization");

            report.putField("action", "Data Monetization - Declined");

            report.putField("interactive", String.valueOf(true));

            report.putField("userInitiated", String.valueOf(true));

            // Uses the same trigger mapping and field set as the requested and accepted reports,
            // so all three events can be grouped by category and trigger.
            report.putField("desired", String.valueOf(false));

            rm2.report2(report);
        }

    }

    // trigger_name - if not found, "main_screen" is used
    private String triggerName = null;

    /**
     * Set only in onCreate and only when extras are present; a notification trigger skips the
     * canShowConsent check, so the dialog is always shown for it.
     */
    private boolean isNotificationTrigger = false;

    @Override
    public void onStorageChanged(EditableStorage editableStorage, String s) {
        // Only the acceptance status key matters; changes to any other key of the storage are
        // ignored.
        if ("monetization_acc_status".equals(s)) {
            checkConsentAndFinish(ConsentDialogActivity.this);
        }
    }

    @Override
    protected void onCreate(final Bundle icicle) {
        // requestWindowFeature must come before any content is added to the window, so it runs
        // ahead of super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(icicle);

        // get trigger name
        Bundle bundle = null;
        // getString with a default gives main_screen when the key is missing; with no extras at
        // all triggerName stays null, and the reports and the allow button still treat that as the
        // main screen.
        bundle = getIntent().getExtras();

        if (bundle != null) {

            // use "main_screen" as default trigger name
            triggerName = bundle.getString("trigger_name",
                    "main_screen");

            // is notification ?
            isNotificationTrigger = triggerName
                    .equals("notificaton");
        }

        Log2.debug("ConsentDialogActivity", "onCreate");

        // Example: trigger main_screen with canShowConsent false finishes with RESULT_OK before
        // any layout is set; onDestroy still runs afterwards, so a declined event follows if
        // consent is not yet accepted.
        if (!isNotificationTrigger && !DataReportChecker.canShowConsent(this)) {
            // check to avoid windows opened if no need to show it
            setResult(Activity.RESULT_OK);
            finish();
        } else {
            Log2.debug("ConsentDialogActivity", "To show");

            setContentView(ResourceIds.LayoutRes.monetization_consent_dialog);
            // Touches outside the dialog window do not finish the activity.
            setFinishOnTouchOutside(false);


            TextView title = (TextView) findViewById(ResourceIds.IdRes.monetization_consent_title);

            title.setTextSize(getResources().getInteger(
                    ResourceIds.IntegerRes.dialog_consent_title_size));

            TextView content = (TextView) findViewById(ResourceIds.IdRes.monetization_consent_content);
            content.setTextSize(getResources().getInteger(
                    ResourceIds.IntegerRes.dialog_consent_content_size));

            String info = getString(ResourceIds.StringRes.consent_content_desc);

            ConsentContent c = new ConsentContent(this, content, info);
            c.display(null);

            Button allow = (Button) findViewById(ResourceIds.IdRes.monetization_consent_allow);

            // The allow button is optional in the layout; without it the storage listener is the
            // only path in this activity that finishes with consent accepted.
            if (allow != null) {
                allow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log2.debug("ConsentDialogActivity", "OnClick");
                        String triggerValue = "";

                        if ("notificaton".equals(triggerName)) {
                            // from notification
                            triggerValue = "trigger_notification";
                        } else {
                            // from mainscreen
                            triggerValue = "trigger_mainscreen";
                        }

                        // update key TRIGGER
                        DataMonetizationSettings.putValue(
                                getApplicationContext(),
                                "acceptance_trigger",
                                triggerValue);

                        // The trigger is stored before the status value 2, which is written under
                        // the same key that onStorageChanged watches.
                        DataMonetizationSettings.putValue(getApplicationContext(),
                                "monetization_acc_status",
                                2);

                        // RESULT_OK is set before finish so the caller receives it, and the
                        // accepted event is sent before the activity closes.
                        setResult(Activity.RESULT_OK);

                        rebuildOptionMenu();
                        finish();
                    }
                });

            }

            // The requested event is sent every time onCreate reaches the dialog branch, including
            // when the activity is created again.
            ensureRebuildTask();

        }
    }

    @Override
    public void onDestroy() {

        // Any destroy while the checker reports consent unaccepted sends the declined event,
        // whichever path finished the activity.
        if (!DataReportChecker.isConsentAccepted(getApplicationContext())) {
            // Closed without accepting the consent: report it as declined
            initDecorDelegate();
        }

        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        StorageManagerDelegate smd = null;

        smd = new StorageManagerDelegate(this);
        EditableStorage storage = null;

        storage = (EditableStorage)smd.getStorage("datam.cfg");
        // The listener is added here and removed in onStop, so status changes are only seen while
        // the activity is started.
        storage.addListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();

        StorageManagerDelegate smd = null;

        smd = new StorageManagerDelegate(this);
        EditableStorage storage = null;

        storage = (EditableStorage)smd.getStorage("datam.cfg");
        // The storage is looked up again by name, so removal depends on getStorage returning the
        // instance the listener was added to.
        storage.removeListener(this);
    }

}
