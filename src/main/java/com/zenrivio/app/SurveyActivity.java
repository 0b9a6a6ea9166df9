/*
 * Presents a survey invitation that slides in from the bottom, launches an external feedback
 * activity when accepted, and closes when the user declines, when the survey returns, or when
 * another app or an unlisted activity comes to the front. onCreate wires the buttons, records the
 * shown time, derives surveyDisplayDays and registers a top-app listener that onDestroy removes.
 * Accepting needs an enabled survey and a network connection; it marks the survey launched, resets
 * survey state and starts the feedback activity with a JSON object of device and product details.
 * onCustomActivityResult shows thanks unless cancelled and finishes.
 */
package com.zenrivio.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.Toast;

import com.zenrivio.actionbar.ActionBarCallbacks;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.config.PreferenceUtils;
import com.zenrivio.product.ProductInfo;
import com.zenrivio.datareport.DataReportChecker;
import com.zenrivio.monitor.TopAppMonitor;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManager2;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.resources.ResourceIds.AnimRes;
import com.zenrivio.resources.ResourceIds.IdRes;
import com.zenrivio.resources.ResourceIds.LayoutRes;
import com.zenrivio.resources.ResourceIds.StringRes;
import com.zenrivio.wsstorage.StateManager;
import com.calrelor.surveymonkeyandroidsdk.CalreLor;
import com.calrelor.surveymonkeyandroidsdk.utils.SMError;
import com.ixsarix.dataStorage.AppConfigStore;
import com.ixsarix.utils.SurveyUtils;
import com.ixsarix.utils.TimeUtils;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class SurveyActivity extends BaseActivity implements ActionBarCallbacks {

    /**
     * Keys of the JSON object that buildSupportData passes to the survey; two are public, the rest
     * private.
     */
    private static String KEY_EMAIL_ID = "email_id";
    private static String KEY_COUNTRY_CODE = "country_code";
    private static String KEY_DEVICE_LANGUAGE = "device_language";
    private static String KEY_DEVICE_OS = "device_os";
    private static String KEY_PACKAGE_NAME = "package_name";
    private static String KEY_PACKAGE_ID = "package_id";
    public static String KEY_AFF_ID = "aff_id";
    
    public static String KEY_PRODUCT_NAME = "product_name";
    private static String KEY_PRODUCT_VERSION = "product_version";
    private static String KEY_CONSENT_COHORT = "consent_cohort";
    private SurveyUtils surveyHelper;
    
    
    private Button acceptButton = null;
    private Button rejectButton = null;
    private View guideView = null;
    private View contentView = null;
    private Animation showAnimation = null;
    private Animation hideAnimation = null;
    /**
     * Taken from the launching intent's "survey_hash" extra; stays null when that extra is missing
     * or empty and is handed to startSurvey as is.
     */
    private String surveyHash = null;
    AppConfigStore dataStorage;
    private CalreLor surveyClient =
            new CalreLor();
    /**
     * Days from the stored accepted time to this display, or 99 when no accepted time is stored;
     * sent with every survey event report.
     */
    int surveyDisplayDays;
    private final static String LOG_TAG_SURVEY = "SurveyActivity";
    
    /**
     * Extra keys read from the survey result: the respondent text on success, a serialized SMError
     * otherwise.
     */
    private static final String SM_RESPONDENT = "smRespondent";
    private static final String SM_ERROR = "smError";
    
    /**
     * Start the survey
     * 
     * @param surveyHash
     *            the survey hash
     */
    private void startSurvey(String surveyHash) {
        // show the survey
        JSONObject data = buildSupportData();
        // Request code 10; onCustomActivityResult does not check the request code, so any result
        // delivered there ends this activity.
        surveyClient.startSMFeedbackActivityForResult(this, 10, surveyHash, data);
    }
    
    /**
     * Report a survey event
     * 
     * @param event
     *            the event name
     * @param action
     *            the action
     * @param isDesired
     *            whether the event is desired
     */
    private void reportSurveyEvent(String event, String action,
            boolean isDesired) {

        // When the report manager is not available, nothing is reported or logged.
        ReportManager2 rp = new ReportManagerDelegate(getApplicationContext());
        if (rp.isAvailable2()) {
            Report rpt = ReportBuilder.create("event");
            rpt.putField("event", event);
            rpt.putField("category", "Application");
            rpt.putField("action", action);
            rpt.putField("feature", "Feedback");
            rpt.putField("trigger", "NPS Survey");
            rpt.putField("interactive", String.valueOf(true));
            rpt.putField("userInitiated", String.valueOf(true));
            rpt.putField("desired", String.valueOf(isDesired));
            rpt.putField("&cd47", String.valueOf(surveyDisplayDays));
            
            rp.report2(rpt);
            if (Log2.isLoggable(LOG_TAG_SURVEY, Log.DEBUG)) {
                Log2.debug(LOG_TAG_SURVEY, "survey event: " + event);
            }
        }
    }
    
    /**
     * Finishes the survey as soon as the foreground package is not this app, or is this app with a
     * top activity outside the allowed list; it returns false in every case.
     */
    TopAppMonitor.TopAppListener topAppListener = new TopAppMonitor.TopAppListener() {
        @Override
        public boolean onTopAppChanged(TopAppMonitor.TopAppState topAppState) {
            boolean isFinish = false;
            
            if (!topAppState.topPackage.equals(getApplicationContext().getPackageName())) {
                isFinish = true;
            }
            else if (!isAllowedTopActivity(topAppState)) {
                isFinish = true;
            }
            
            if (isFinish) {
                finish();
            }
            
            return false;
        }
    };
    
    private boolean isAllowedTopActivity(TopAppMonitor.TopAppState topAppState) {
        boolean isTopActivityAllowed = false;
        // ComponentName.toString wraps package and class in extra text, so each allowed name is
        // matched as a substring rather than by equality.
        String currentTopActivity = topAppState.topTask.topActivity.toString();
        // activities that may be on top while the survey is shown
        String[] allowedActivityNames = {
                "com.zenrivio.app.MainActivity",
                
                "com.zenrivio.app.SurveyActivity",
                
                "com.calrelor.surveymonkeyandroidsdk.SMFeedbackActivity",
                
                "com.quavevex.suite/android.app.ProgressDialog",
                
                "com.zenrivio.app.AlertDialog"
                
        };
        for (int i = 0; i < allowedActivityNames.length; i++){
            String className = allowedActivityNames[i];
            if (currentTopActivity.contains(className)) {
                isTopActivityAllowed = true;
                break;
            }
        }
        return isTopActivityAllowed;
    }

    /**
     * Slide the survey guide in
     */
    private void showGuide() {
        // No listener is attached here, so the guide keeps whatever visibility it already has.
        this.guideView.startAnimation(showAnimation);

    }
    
    /**
     * Slide the survey guide out and hide it when the animation ends
     */
    private void hideGuide() {

        // The end listener is attached after the animation starts and replaces any earlier one;
        // INVISIBLE hides the guide while keeping its layout space.
        this.guideView.startAnimation(hideAnimation);
        this.hideAnimation.setAnimationListener(new Animation.AnimationListener() {
            
            @Override
            public void onAnimationStart(Animation paramAnimation) {
                
            }
            
            @Override
            public void onAnimationRepeat(Animation paramAnimation) {
                
            }
            
            @Override
            public void onAnimationEnd(Animation paramAnimation) {
                guideView.setVisibility(View.INVISIBLE);
            }
            
        });
    }

    /**
     * Report the survey screen view
     */
    private void reportSurveyScreen() {
        ReportManager2 rp = new ReportManagerDelegate(getApplicationContext());
        if (rp.isAvailable2()) {
            Report rpt = ReportBuilder.create("screen");
            rpt.putField("screen", "NPS Survey - Main Screen");
            rpt.putField("feature", "Feedback");
            rpt.putField("userInitiated", "true");
            rp.report2(rpt);
            if (Log2.isLoggable(LOG_TAG_SURVEY, Log.DEBUG)) {
                Log2.debug("REPORT", "Screen: NPS Survey - Main Screen");
            }
        }
    }
    
    private JSONObject buildSupportData() {
        // From the default locale; the language entry is "language-country", e.g. "en" and "US"
        // give "en-US", and is left out when the country is empty.
        String deviceCountry = Locale.getDefault().getCountry();
        String deviceLanguage = Locale.getDefault().getLanguage();
        String packageId = ProductInfo.getString(this, "product_sku");
        // Every hyphen in the SKU becomes a tilde, e.g. "ab-12-c" becomes "ab~12~c".
        if (packageId.contains("-")) {
            packageId = packageId.replaceAll("-", "~");
        }   
        String language = null;
        if (!TextUtils.isEmpty(deviceCountry)) {
            language = deviceLanguage + "-" + deviceCountry;
        }
        String productName = ProductInfo.getString(this, "product_name");
        //If product name contains any space make it to underscore
        if (productName.contains(" ")) {
            productName = productName.replaceAll(" ", "_");
        }
           
        JSONObject supportData = new JSONObject();
        try {
            // The email is included only when the user_registered preference is true.
            if (PreferenceUtils.getBoolean(this, "user_registered")) {
                supportData
                .put(KEY_EMAIL_ID,
                     PreferenceUtils.getString(this, "user_email"));
            }
            supportData.put(KEY_COUNTRY_CODE, deviceCountry);
            if (null != language) {
                supportData.put(KEY_DEVICE_LANGUAGE, language);
            }
            supportData.put(KEY_DEVICE_OS, "Android");
            supportData.put(KEY_PACKAGE_NAME,
                            ProductInfo.getString(this, "product_id"));

            supportData.put(KEY_PACKAGE_ID, packageId);
            
            supportData.put(KEY_AFF_ID,
                            ProductInfo.getString(this, "product_affid"));
            
            supportData.put(KEY_PRODUCT_NAME,productName);

            supportData.put(KEY_PRODUCT_VERSION,
                            ProductInfo.getString(this, "product_fullVersion"));
            supportData.put(KEY_CONSENT_COHORT,
                            DataReportChecker.getConsentCohort(this));
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        if (Log2.isLoggable(LOG_TAG_SURVEY, Log.DEBUG)) {
            Log2.debug(LOG_TAG_SURVEY, "getSurveySupportData() = " + supportData);
        }
        return supportData;
    }
    
    @Override
    protected void onCustomActivityResult(int reqCode, int resultCode, Intent data) {
        super.onCustomActivityResult(reqCode, resultCode, data);
        
        if (Log2.isLoggable(LOG_TAG_SURVEY, Log.DEBUG)) {
            Log2.debug(LOG_TAG_SURVEY, "resultCode: " + resultCode);
        }
        
        // The thanks toast appears for any result other than RESULT_CANCELED, including custom
        // result codes, which then take the error branch below.
        if (resultCode != Activity.RESULT_CANCELED) {
            ToastFactory.createWithResId(this, StringRes.user_feedback_thanks_msg,
                                         Toast.LENGTH_LONG).show();
        }

        if (resultCode == Activity.RESULT_OK) {
            // On success the respondent text is only logged; the helper is then triggered with 6.
            String response = data.getStringExtra(SM_RESPONDENT);
            if (Log2.isLoggable(LOG_TAG_SURVEY, Log.DEBUG)) {
                Log2.debug(LOG_TAG_SURVEY, "Survey response: " + response);
            }
            surveyHelper.triggerSurvey(6);
        }
        else {
            // Every non-OK result, cancel included, comes here; data may be null, and an error is
            // logged only when the result carries one.
            SMError error = data == null ? null : (SMError)data.getSerializableExtra(SM_ERROR);
            if (error != null && Log2.isLoggable(LOG_TAG_SURVEY, Log.ERROR)) {
                Log2.error(LOG_TAG_SURVEY, "Survey response error: " + error.getDescription());
            }
        }
        // The activity finishes after every survey result, whatever its code.
        finish();
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.survey_layout);
        
        surveyHelper = new SurveyUtils(this);
        this.acceptButton = (Button) findViewById(IdRes.accept_survey_centerBtn);
        this.rejectButton = (Button) findViewById(IdRes.reject_survey_centerBtn);
        this.showAnimation = AnimationUtils.loadAnimation(this, AnimRes.popup_bottom_in);
        this.hideAnimation = AnimationUtils.loadAnimation(this, AnimRes.popup_bottom_out);
        this.contentView = findViewById(IdRes.survey_content_view);
        this.guideView = findViewById(IdRes.survey_guide);
        Intent intent = getIntent();
        // TextUtils.isEmpty treats null and "" alike, so surveyHash stays null in both cases.
        if (!TextUtils.isEmpty(intent.getStringExtra("survey_hash"))) {
            surveyHash = intent.getStringExtra("survey_hash");
        }
        dataStorage = AppConfigStore.getInstance(this);
        
        // A click listener makes the view clickable, so taps on the content and guide views are
        // consumed instead of reaching views behind them.
        if (this.contentView != null) {
            this.contentView.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {

                }
            });
        }
        
        if (this.guideView != null) {
            this.guideView.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {

                }
            });
        }
        
        if (this.acceptButton != null) {
            this.acceptButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppConfigStore m = AppConfigStore.getInstance(
                            getApplicationContext());
                    // With the survey disabled, accept starts nothing; the network is checked
                    // again below, so an offline tap shows dialog 1 whether or not the survey is
                    // disabled.
                    if (!m.isSurveyDisabled()) {
                        if (surveyHelper.isNetworkConnected()) {
                        	surveyHelper.markSurveyLaunched();
                        	surveyHelper.resetSurveyState();
                            startSurvey(surveyHash);
                            hideGuide();
                            reportSurveyEvent("feedback_accepted", "Feedback - Accepted",
                                              true);
                        }
                    }

                    if(!surveyHelper.isNetworkConnected()){
                    	// Id 1 maps to the no-internet message in onCreateDialog; its close button
                    	// finishes the activity.
                    	showDialog(1);
                    }
                }
            });
        }
        
        if (this.rejectButton != null) {
            this.rejectButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppConfigStore m = AppConfigStore.getInstance(
                            getApplicationContext());
                    // With the survey disabled, a tap on decline changes nothing and the activity
                    // stays open.
                    if (!m.isSurveyDisabled()) {
                    	surveyHelper.markSurveyLaunched();
                        hideGuide();
                        reportSurveyEvent("feedback_declined", "Feedback - Declined", false);
                        finish();
                    }
                }
            });
        }
        showGuide();

        // days between the stored accepted time and the shown time
        dataStorage.setSurveyShownTime(System.currentTimeMillis());
        long acceptedTime = dataStorage.getSurveyAcceptedTime();
        long shownTime = dataStorage.getSurveyShownTime();
        // An accepted time of 0 means none is stored; Math.abs(-99) sets 99 days.
        if(acceptedTime == 0){
            surveyDisplayDays= Math.abs(-99); 
        }
        else {
            // Otherwise the days run from the stored accepted time to the shown time just written.
            surveyDisplayDays = TimeUtils.daysBetween(acceptedTime, shownTime);   
        }        
        
        // Paired with unregisterListener in onDestroy.
        TopAppMonitor.getInstance(this).registerListener2(topAppListener,
                                                         1);
        if (Log2.isLoggable(LOG_TAG_SURVEY, Log.DEBUG)) {
            Log2.debug(LOG_TAG_SURVEY, "SurveyDisplayDays" + surveyDisplayDays);
        }
        
        // The request event always carries desired=false and is followed by the screen report.
        reportSurveyEvent("feedback_request", "Feedback - Requested", false);
        reportSurveyScreen();
    }
    
    @Override
    public Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        // A finishing activity gets no dialog.
        if (isFinishing()) {
            return null;
        }

        // The superclass result is discarded; only id 1 yields a message, so any other id returns
        // null.
        super.onCreateDialog(id);

        String msg = "";

        switch (id) {
            case 1:
                msg = getString(StringRes.ws_error_no_internet);
                break;
            default:
                break;
        }

        // if there are messages , show the dialog
        if (!TextUtils.isEmpty(msg)) {
            dialog = new DialogBuilder.Builder(this).setTitle(
                    StateManager.getInstance(this).getApplicationName())
                    .setMessage(msg)
                    .setButton(StringRes.btn_close, 1,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(
                                        DialogInterface paramDialogInterface,
                                        int paramInt) {
                                	finish();
                                }
                            }).create();
            // Not cancelable, so the close button, which finishes the activity, is the only way
            // out of it.
            dialog.setCancelable(false);
        }

        return dialog;
    }
    
    @Override
    protected void onDestroy() {
        // Removes the listener registered in onCreate before the activity is torn down.
        TopAppMonitor.getInstance(this).unregisterListener(topAppListener);
        super.onDestroy();
    }

    /**
     * Every back key-down is consumed whether or not a dialog is showing; key-ups and other keys
     * go to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // disable the back button while dialog is presented
        if (keyCode == KeyEvent.KEYCODE_BACK && event != null
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            // swallow the event
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override 
    protected void onResume() {
        super.onResume();
    }
    
}
