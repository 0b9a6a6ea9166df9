package com.calrelor.surveymonkeyandroidsdk;

import android.app.Activity;
import android.content.Intent;

import com.calrelor.surveymonkeyandroidsdk.utils.SMError;

/**
 * Stand-in for the survey SDK's survey screen: the survey page cannot be had, so leaving the
 * screen cancels with an error in "smError", as the SDK reports an unanswered survey.
 */
public class SMFeedbackActivity extends Activity {

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED, new Intent().putExtra("smError", new SMError("survey not answered")));
        finish();
    }
}
