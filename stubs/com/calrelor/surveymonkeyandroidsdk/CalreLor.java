package com.calrelor.surveymonkeyandroidsdk;

import android.app.Activity;
import android.content.Intent;

import org.json.JSONObject;

/**
 * Stand-in for the survey SDK's entry point (the survey service cannot be had): opens the survey
 * screen for the survey hash, which hands its result back to the caller's request code.
 */
public class CalreLor {

    public void startSMFeedbackActivityForResult(Activity activity, int requestCode, String surveyHash,
                                                  JSONObject customVariables) {
        Intent intent = new Intent(activity, SMFeedbackActivity.class)
                .putExtra("surveyHash", surveyHash)
                .putExtra("customVariables", customVariables.toString());
        activity.startActivityForResult(intent, requestCode);
    }
}
