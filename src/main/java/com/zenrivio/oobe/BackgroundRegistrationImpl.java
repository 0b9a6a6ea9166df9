/*
 * Runs a background registration from a JSON payload and, when it succeeds, chains dynamic
 * branding, post-activation tasks and a follow-up command. register copies the PIN and the
 * optional default email into fields and passes the payload to BackgroundRegistration. Branding
 * starts only if that succeeds, and the post-activation tasks run only if branding succeeds too.
 * sendRegistrationCommand reads the pin and defaultEmail fields that register filled, so register
 * has to run first for the command to carry them.
 */
package com.zenrivio.oobe;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.zenrivio.activation.ActivationManager;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.command.Command;
import com.zenrivio.command.CommandManager;
import com.zenrivio.commands.Commands;
import com.zenrivio.registration.storage.RegPolicyManager;
import com.zenrivio.wsstorage.StateManager;
import com.ixsarix.utils.CommonPhoneUtils;

import org.json.JSONException;
import org.json.JSONObject;

final class BackgroundRegistrationImpl implements
        BackgroundRegistration2 {

    private static String TAG = "BackgroundRegImpl";
    private final Context context;
    private String pin;
    private String defaultEmail;

    public BackgroundRegistrationImpl(Context context) {

        // Keeps the application context rather than the caller's, so this object does not keep an
        // Activity or Service context alive.
        this.context = context.getApplicationContext();
    }

    private void runPostRegistrationTasks() {
        PostActivationTasks.startServices(context);
        PostActivationTasks.sendActivationDone(context);
    }

    @Override
    public BackgroundRegistrationError.ResultCode register(JSONObject obj) {
        if (Log2.isLoggable(TAG, Log.DEBUG)) {
            Log2.debug(TAG, "startRegistartion");
        }
        try {
            // A missing or non-string PIN throws JSONException, which is only logged; pin keeps
            // its earlier value, null on a fresh instance.
            pin = obj.getString("PIN");
        } catch (JSONException e) {
            Log2.error(TAG, "", e);
        } 
        
        if (obj.has("DEFAULT_EMAIL_ADDRESS")) {
            try {
                defaultEmail = obj.getString("DEFAULT_EMAIL_ADDRESS");
            } catch (JSONException e) {
                Log2.error(TAG, "", e);
            }
        }
        // lResultCode is later overwritten by the branding result, so after a successful
        // registration the code returned is the branding outcome.
        BackgroundRegistrationError.ResultCode lResultCode = (new BackgroundRegistration(context)).startRegistration(obj);
        if (BackgroundRegistrationError.ResultCode.SUCCESS == lResultCode) {
            Log2.debug(TAG, "startRegistartion - Downloading branding");
            lResultCode = BackgroundDynamicBranding.getInstance(context).startDynamicBranding();
            if (lResultCode == BackgroundRegistrationError.ResultCode.SUCCESS) {
                // do post processing after successful activation
                runPostRegistrationTasks();
            }
            // The phone state refresh and the command check follow any successful registration,
            // even when branding failed.
            CommonPhoneUtils.refreshPhoneState(context);
            
            RegPolicyManager regPolicyMgr = RegPolicyManager.getInstance(context);
            // The command is sent when a PIN is present, or when the account is a dummy account
            // with a non-empty default email.
            if (!TextUtils.isEmpty(pin) || ( (regPolicyMgr.isDummyAccount()) && (!TextUtils.isEmpty(defaultEmail)))) {
                sendRegistrationCommand(obj);
            }
        }
        if (Log2.isLoggable(TAG, Log.DEBUG)){
            Log2.debug(TAG, "startRegistartion lResultCode:" + lResultCode);
        }
        return lResultCode;
    }

    /**
     * Stores the pin in RegPolicyManager before building the command, so the pin is saved even if
     * createCommand returns null and nothing is sent.
     */
    public void sendRegistrationCommand(JSONObject obj) {
        RegPolicyManager.getInstance(context).setPin(pin);
        
        Command command = CommandManager.getInstance(context).createCommand(Commands.UU.toString());
        if (command != null) {
            if (!TextUtils.isEmpty(pin)) {
                command.setKeyValue("p", pin);
            }
            
            // The "fa" flag is set only together with the email, so both keys appear only for a
            // dummy account.
            if (RegPolicyManager.getInstance(context).isDummyAccount() && !TextUtils.isEmpty(defaultEmail)) {
                command.setKeyValue("e", defaultEmail); 
                command.setKeyValue("fa", "1");
            }
            // When the C2dm token has not yet been sent in a UU command, activation is triggered
            // before the command goes out.
            if (!StateManager.getInstance(context).isC2dmTokenSentInUu()) {
                ActivationManager.activate(context);
            }
            CommandManager.getInstance(context).sendCommand(command, null);
        }
    }
}
