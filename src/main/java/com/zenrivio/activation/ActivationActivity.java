package com.zenrivio.activation;

import android.os.Bundle;
import android.text.TextUtils;

import com.zenrivio.app.BaseActivity;
import com.zenrivio.utils.PINUtils;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.StateManager;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.Constants;
import com.ixsarix.utils.StringFormatter;

/**
 * The activation screen (intent ACTIVATE_PHONE): the device details and PIN state builds it,
 * checks what is entered and hands it to the activation controller.
 */
public class ActivationActivity extends BaseActivity {

    /** The PIN and its confirmation as last submitted. */
    static final class PinData {
        private String pin = "";
        private String confirmPin = "";

        void setPin(String pin) {
            this.pin = pin;
        }

        void setConfirmPin(String confirmPin) {
            this.confirmPin = confirmPin;
        }

        String getPin() {
            return pin;
        }
    }

    /** The rules an activation's entries must pass before it is sent. */
    final class InputValidator {
        /**
         * The PIN (when the screen asks for one) must be six digits and equal its confirmation,
         * the e-mail address must be given and well formed, and a phone number, when given, valid.
         */
        Constants.DialogID validate(String phone, String email, String pin, String confirmPin) {
            ConfigManager config = ConfigManager.getInstance(ActivationActivity.this);
            boolean askPin = config.isPinFeatureEnabled() && (config.getBooleanConfig(ConfigManager.Configuration.CREATE_ASK_PIN)
                    || StateManager.getInstance(ActivationActivity.this).isActivationEnablePinFeatures());
            if (askPin && PINUtils.validatePinFormat(pin) != PINUtils.PIN_CHECK.FORMAT_OK) {
                return Constants.DialogID.PIN_FORMAT_ERROR;
            }
            if (askPin && !pin.equals(confirmPin)) {
                return Constants.DialogID.PIN_CHANGE_MISMATCH;
            }
            if (TextUtils.isEmpty(email) || !StringFormatter.isValidEmail(email)) {
                return Constants.DialogID.INVALID_EMAIL;
            }
            if (!TextUtils.isEmpty(phone) && !CommonPhoneUtils.isValidPhoneNumber(phone)) {
                return Constants.DialogID.MSISDN_ERROR;
            }
            return Constants.DialogID.ACTIVATION_SUCCESS;
        }
    }

    final PinData pinData = new PinData();
    final InputValidator inputValidator = new InputValidator();
    private int state;

    /** 2: the PIN is to be entered (again); 4: the device details and PIN are shown. */
    void setState(int state) {
        this.state = state;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivationController.getInstance(this).setActivity(this);
        DeviceAndPinState.getInstance(this, this).startActivation(false, false);
    }

    @Override
    protected void onDestroy() {
        ActivationController.getInstance(this).setActivity(null);
        DeviceAndPinState.clearInstance();
        PinInputHelper.clearInstance();
        ActivationFlowHelper.clearInstance();
        super.onDestroy();
    }
}
