/*
 * Shows a prompt asking the user to rate the app. It picks the Amazon store or Google Play, with
 * the matching store name, URI prefix and toast message, depending on the build or the device. The
 * rate button shows the toast, opens the store listing for this package, turns the popup off and
 * finishes. The later button saves the rating state. The never button turns the popup off. Every
 * button calls finish(), so onDestroy also calls saveState after each of them.
 */
package com.ixsarix.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrivio.app.BaseActivity;
import com.zenrivio.app.ToastFactory;
import com.zenrivio.wsstorage.StateManager;
import com.ixsarix.apprating.RateTheApp;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.StringFormatter;

public class AppRatingActivity extends BaseActivity {

    /**
     * Holds this activity so the anonymous click listeners can use it as their context.
     */
    private Activity hostActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.zenrivio.resources.ResourceIds.LayoutRes.app_rating_view);

        // The title view may not exist for this layout and theme, hence the null check.
        TextView textView = (TextView) findViewById(android.R.id.title);
        if (null != textView) {
            textView.setEllipsize(TextUtils.TruncateAt.END);
        }

        // -1 marks "no toast message"; both branches below replace it, and the rate handler checks
        // it before showing a toast.
        int userFeedbackId = -1;

        hostActivity = this;
        String productName = "Google Play";
        String productUrl = "market://details?id=";
        // Either check alone is enough to switch to the Amazon store link and message.
        if (CommonPhoneUtils.isAmazonBuild(hostActivity) || RateTheApp.isAmazonDevice(hostActivity)) {
            productName = "Amazon Market";
            productUrl = "amzn://apps/android?p=";
            userFeedbackId = com.zenrivio.resources.ResourceIds.StringRes.ws_user_feedback_rate_mms_msg_amazon;
        } else {
            userFeedbackId = com.zenrivio.resources.ResourceIds.StringRes.ws_user_feedback_rate_mms_msg_playstore;
        }

        /***** sub title ******/
        final int ratingFeedBackMsgId = userFeedbackId;
        final String assetUrl = productUrl;

        TextView subTitle = (TextView) findViewById(com.zenrivio.resources.ResourceIds.IdRes.ScreenSubTitle);
        String subTitleStr = subTitle.getText().toString();
        // The subtitle text from the layout is a template that gets the application name and then
        // the store name.
        subTitleStr = StringFormatter.format(subTitleStr,
                new String[] {StateManager.getInstance(this).getApplicationName(), productName});

        subTitle.setText(subTitleStr);

        /***** three different options ******/
        Button rateBtn = (Button) findViewById(com.zenrivio.resources.ResourceIds.IdRes.button_rate);
        String rateBtnStr = rateBtn.getText().toString();
        // The rate button's text template gets only the store name.
        rateBtnStr = StringFormatter.format(rateBtnStr, new String[] {productName});

        rateBtn.setText(rateBtnStr);
        rateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ratingFeedBackMsgId != -1) {
                    // show the rating confirmation toast
                    ToastFactory.createWithResId(hostActivity, ratingFeedBackMsgId, Toast.LENGTH_LONG).show();
                }

                String packageName = getApplicationContext().getPackageName();
                Uri uri =  Uri.parse(assetUrl + packageName);
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                // NEW_TASK is set so the store app opens in its own task.
                goToMarket.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                hostActivity.startActivity(goToMarket);
                RateTheApp.turnOffPopup(hostActivity,false);
                finish();
            }
        });

        // Button for later action
        Button laterBtn = (Button) findViewById(com.zenrivio.resources.ResourceIds.IdRes.button_later);
        laterBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only saves state, so the prompt is not turned off and can be shown again.
                RateTheApp.saveState(hostActivity);
                finish();
            }
        });

        // Never show this again action
        Button neverShowAgainBtn = (Button) findViewById(com.zenrivio.resources.ResourceIds.IdRes.ws_user_feedback_never_btn);
        neverShowAgainBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Does the same as the rate path, without opening the store.
                RateTheApp.turnOffPopup(hostActivity,false);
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
        // save the rating state in case neither "later" nor "rate" was clicked
        RateTheApp.saveState(hostActivity);
        // Runs after each button path too, because they all call finish().
        super.onDestroy();
    }

    @Override
    protected void onResume() {

        super.onResume();
    }
}
