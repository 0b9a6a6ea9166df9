/*
 * Lets the user pick one subscription from a list passed in the launching intent. Each
 * subscription is shown as a radio button whose tag holds its model. Continue starts the purchase
 * screen with the chosen model and closes this screen. A "screen" analytics event is also reported
 * once from onCreate.
 */
package com.ixsarix.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.zenrivio.app.BaseActivity;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManager2;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.builder.ReportBuilder;
import com.ixsarix.utils.ODTUtils;
import com.ixsarix.utils.SubscriptionModel;
import com.ixsarix.utils.QuaveVexIntents;

import java.util.ArrayList;

public class AvailableSubscriptionsActivity extends BaseActivity {
    /**
     * Refers to this activity, and is used as the context when the purchase intent is created.
     */
    Context context = this;
    RadioGroup subscriptionsGroup;

    /**
     * Builds a "screen" report with fixed feature, screen and userInitiated fields, and sends it
     * only when the report manager says reporting is available.
     */
    private void ensureRebuildTask() {
        ReportManager2 avContxt = new ReportManagerDelegate(getApplicationContext());
        if(avContxt.isAvailable2()) {
            Report event = ReportBuilder.create("screen");
            event.putField("feature", "General");
            event.putField("screen", "Payment - Options - User Selection");
            event.putField("userInitiated", "true");
            avContxt.report2(event);
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.zenrivio.resources.ResourceIds.LayoutRes.google_subscriptions);
        subscriptionsGroup = (RadioGroup) findViewById(com.zenrivio.resources.ResourceIds.IdRes.subscriptions_group);
        // The loop dereferences this list, so the caller must supply the "subscription_list"
        // extra.
        ArrayList<SubscriptionModel> list = (ArrayList<SubscriptionModel>) getIntent()
                .getSerializableExtra("subscription_list");

        for (SubscriptionModel subscriptionModel : list) {

            RadioButton button = new RadioButton(getApplicationContext());
            subscriptionsGroup.addView(button);
            // The group has no checked button until the first one is added, so only the first
            // subscription is preselected. Each button is added to the group before it is checked,
            // so the group tracks its state.
            if (subscriptionsGroup.getCheckedRadioButtonId() < 0)
                button.setChecked(true);
            button.setText(ODTUtils.getSubscriptionDisplayText(getApplicationContext(),
                    subscriptionModel));
            // On API 24 and above the text is forced to the white colour resource.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                button.setTextColor(getResources().getColor(com.zenrivio.resources.ResourceIds.ColorRes.white));
            }
            // The tag carries the model so the continue handler can get it back from whichever
            // button is checked.
            button.setTag(subscriptionModel);
        }
        Button continueButton = (Button) findViewById(com.zenrivio.resources.ResourceIds.IdRes.button_continue);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finds the checked button by its id and reads its model from the tag.
                SubscriptionModel selectedModel =
                        (SubscriptionModel) subscriptionsGroup.findViewById(subscriptionsGroup
                                .getCheckedRadioButtonId()).getTag();

                // NEW_TASK is set because the intent is started with the purchase flow's own
                // flags.
                startActivity(
                        QuaveVexIntents.SHOW_PURCHASE_ACTIVITY
                                .createIntent(AvailableSubscriptionsActivity.this.context)
                                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                .putExtra("subscription_selected", selectedModel));
                finish();
            }
        });
        // The event is reported after the screen is built.
        ensureRebuildTask();
    }

}
