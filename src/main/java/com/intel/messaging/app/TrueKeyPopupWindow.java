package com.intel.messaging.app;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.PopupWindow;

import com.intel.messaging.action.ActionFactory;
import com.intel.messaging.action.IAction;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.resources.ResourceIds;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManager2;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.wsstorage.StateManager;

import java.util.HashMap;

/**
 * Supplies both buttons to the builder and handles their callbacks.
 */
public class TrueKeyPopupWindow extends PopupTrueKeyActivity implements
        PopupTrueKeyActivity.Builder.OnClickListener {

    private HashMap<String, Integer> actionMap;

    @Override
    protected PopupWindow onCreatePopupWindow(Bundle args, Builder builder) {

        // Both buttons report back to this activity's onClick(ButtonType).
        builder.setButton(Builder.ButtonType.BUTTON_TYPE_TK_APP,
                this.getText(ResourceIds.StringRes.sc_btn_text),
                this);

        builder.setButton(Builder.ButtonType.BUTTON_TYPE_LINKE,
                this.getText(ResourceIds.StringRes.link_text),
                this);

        return builder.create(args);
    }

    @Override
    public void onClick(Builder.ButtonType button) {
        switch (button) {
        case BUTTON_TYPE_LINKE:
            handleLinkButton();
            break;
        case BUTTON_TYPE_TK_APP:
            handleGetTkButton();
            break;
        default:
            break;
        }

    }

    /**
     * Performs the positive button action with the SafeConnect store link and
     * closes the popup.
     */
    private void handleGetTkButton() {
        try {

            // The action id comes from the intent's action map. Any exception, such as a missing
            // map or key, is swallowed and the activity stays open.
            IAction action = ActionFactory.getActionHandler(
                    actionMap.get("KEY_SLIDER_POSITIVE_BUTTON")
                            .intValue(),
                    TrueKeyPopupWindow.this);

            HashMap map = new HashMap<String, String>();
            final String playStoreURL = "https://app.appsflyer.com/YOUR_APP_ID?pid=MMS_PROMO&c=Widget";
            // Passed to the action under KEY_PLAYSTORE_URL.
            map.put("KEY_PLAYSTORE_URL", playStoreURL);
            action.setActionMetaData(map);
            action.performAction();
            // Reached only if performAction returned without throwing.
            this.finish();
        } catch (Exception ex) {
            // do nothing
        }
    }

    /**
     * Stores the banner status and closes the popup.
     */
    private void handleLinkButton() {

        // Records the banner status and closes the popup without running an action.
        StateManager.getInstance(this).setScBannerStatus(true);
        this.finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = this.getIntent();
        // Read here because onPostCreate, which builds the popup, runs after onCreate returns.
        actionMap = (HashMap<String, Integer>) intent
                .getSerializableExtra("KEY_ACTION_MAP");
        if (intent == null) {
            finish();
        } else {
            sendWholeScreenReport();
        }

    }

    private void sendWholeScreenReport() {
        ReportManager2 reportManager = new ReportManagerDelegate(this);
        if (reportManager.isAvailable2()) {
            Report report = ReportBuilder.create("screen");
            report.putField("screen",
                    "Home Screen Promotion - SafeConnect - SlideOut");
            report.putField("feature", "Promotion");
            if(Log2.isLoggable(TAG, Log.DEBUG)) {
                Log2.debug(TAG, "the message count is " + StateManager.getInstance(this).getScMessageCount());
            }
            // The screen report is "First" when the count is 0, like sendTKScreenReport. The click
            // reports use a count of 1 instead.
            if (StateManager.getInstance(this).getScMessageCount()==0)
            {
                report.putField("trigger", "First");
            }
            else
            {
                report.putField("trigger", "Second");
            }
            reportManager.report2(report);
        }
    }

}
