package com.zenrivio.activation;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.zenrivio.app.SplashActivity;
import com.zenrivio.oobe.BackgroundRegistrationError.ResultCode;
import com.zenrivio.oobe.OOBEService;
import com.zenrivio.registration.storage.RegPolicyManager;

/**
 * The welcome screen OOBEService opens when another app asks for a registration before the
 * licence agreement is accepted: it leads to the app's own start, where the agreement is shown;
 * once the user is back it closes and answers the waiting call with whether it is accepted.
 */
public class WelcomeActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, SplashActivity.class));
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        OOBEService.setResultAndNotify(RegPolicyManager.getInstance(this).isEulaAccepted()
                ? ResultCode.SUCCESS : ResultCode.ERROR_MMS_EULA_NOT_ACCEPTED);
    }
}
