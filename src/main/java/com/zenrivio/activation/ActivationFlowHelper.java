/*
 * Validates and stores a phone number entered by the user, launches a guided web verification
 * screen, and derives the stored activation and verification flags from the install id and saved
 * subscription state. One shared instance holds the application context, the activity from the
 * first getInstance call, and the registration, config and MSISDN storage singletons.
 * updateActivationState calls checkServerToken, which reads the install id and may call
 * autoVerify, which in turn calls getSubscriptionInformation. activateMsisdn and
 * startManualWebVerification are separate entry points that only share the stored state and
 * triggerId.
 */
package com.zenrivio.activation;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.android.settings.EditableStorage;
import com.zenrivio.android.settings.StorageManagerDelegate;
import com.zenrivio.app.GuideIntentFactory;
import com.zenrivio.exceptions.UseConfigSpecificMethod;
import com.zenrivio.product.ProductInfo;
import com.zenrivio.registration.storage.RegPolicyManager;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.Constants;
import com.ixsarix.utils.QuaveVexIntents;

public class ActivationFlowHelper {

    /**
     * Static so every caller shares one helper; later getInstance calls ignore their context and
     * activity arguments until clearInstance resets this to null.
     */
    private static ActivationFlowHelper instance = null;
    Context context;
    Activity activity;
    RegPolicyManager registrationStorage;
    ConfigManager configManager;
    MsisdnStore msisdnStore;
    /**
     * Sent as the "trigger_id" extra on both the web verification intent and the guide intent;
     * setTriggerId keeps it at zero or above.
     */
    private int triggerId = 0;

    private ActivationFlowHelper(final Context context, final Activity activity) {
        // Only the application context is kept here, while the activity argument is stored as
        // given.
        this.context = context.getApplicationContext();
        configManager = ConfigManager.getInstance(this.context);
        registrationStorage = RegPolicyManager.getInstance(this.context);
        msisdnStore = MsisdnStore.getInstance(this.context);
        this.activity = activity;
    }

    /**
     * Synchronized so two threads cannot both see null and build two helpers; the first caller's
     * context and activity are the ones kept.
     */
    public static synchronized ActivationFlowHelper getInstance(Context context, Activity activity) {
        if (instance == null) {
            instance = new ActivationFlowHelper(context, activity);
        }

        return instance;

    }

    /**
     * After this, the next getInstance builds a new helper and fetches the storage singletons
     * again.
     */
    public static void clearInstance() {
        instance = null;
    }

    /**
     * Prefers the "iid" value in "branding.referrer" storage and falls back to the product info
     * "install_id" when that is null or empty, so the result can still be null.
     */
    private final String getInstallId() {
        EditableStorage referrer = (EditableStorage) (new StorageManagerDelegate(context))
                .getStorage("branding.referrer");
        String iid = referrer.getString("iid", null);
        if (TextUtils.isEmpty(iid)) {
            // fall back to the install id from the product info
            iid = ProductInfo.getValue(context, "install_id");
        }
        if (Log2.isLoggable("ActivationFlowHelper", Log.DEBUG)) {
            Log2.debug("ActivationFlowHelper", "IID string = " + iid);
        }
        return iid;
    }

    /**
     * Nothing is stored unless the number passes validation. Example: phone "555-1234" with
     * country code "1" gives removeDash "5551234", then "15551234", then "+15551234"; if valid,
     * the codes and the dashless local number go to registration storage and the full number to
     * msisdnStore.
     */
    Constants.DialogID activateMsisdn(String phoneNo, String isoCountryCode, String CountryCode) {
        Constants.DialogID result = Constants.DialogID.MSISDN_ERROR;

        /**
         * Validate Phone Number before saving by including +CountryCode
         */
        if (CommonPhoneUtils.hasZeroPrefix(phoneNo)) {
            Log2.debug("ActivationFlowHelper", "ERROR ZERO PREFIX");
            result = Constants.DialogID.MSISDN_ZERO_PREFIX;
        } else {
            String removeDash = phoneNo.replace("-", "");
            String fullPhoneNumber;
            if (CountryCode != "")
                fullPhoneNumber = CountryCode + removeDash;
            else {
                fullPhoneNumber = removeDash;
            }
            if (Log2.isLoggable("ActivationFlowHelper", Log.DEBUG)) {
                Log2.debug("ActivationFlowHelper", "fullNumber = " + fullPhoneNumber);
            }
            // Adds the plus only when neither the country code nor the number already supplied
            // one, so "+44" as a country code is left as is.
            if (!fullPhoneNumber.startsWith("+")) {
                fullPhoneNumber = "+" + fullPhoneNumber;
            }

            if (!CommonPhoneUtils.isValidPhoneNumber(fullPhoneNumber)) {
                result = Constants.DialogID.MSISDN_ERROR;
            } else {
                registrationStorage.setCountryCode(CountryCode);
                registrationStorage.setIsoCountryCode(isoCountryCode);
                registrationStorage.setPhoneNumber(removeDash);
                msisdnStore.setMsisdn(fullPhoneNumber);

                result = Constants.DialogID.ACTIVATION_SUCCESS;
            }
        }
        return result;
    }

    public void setTriggerId(int triggerId) {
        // Negative values are clamped, so -3 becomes 0.
        this.triggerId = Math.max(0, triggerId);
    }

    void startManualWebVerification(Activity activity) {
        Log2.debug("ActivationFlowHelper", "Start manual web verification");

        // This web activation intent is not started here; it is wrapped inside the guide intent
        // below.
        Intent intent = QuaveVexIntents.ACTIVATE_ON_WEB.getIntent(activity.getApplicationContext());

        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // Restricting the package makes the intent resolve only to components of this app.
        intent.setPackage(context.getPackageName());

        intent.putExtra("trigger_id", triggerId);
        // The OOBE flag is forwarded only when the launching intent has it set to true; the MLS
        // extras are copied with defaults false, 0 and null.
        if (activity != null && activity.getIntent() != null
                && activity.getIntent().getBooleanExtra("IS_OOBE_ACTIVATION", false)) {
            intent.putExtra("IS_OOBE_ACTIVATION", true);
        }
        if (activity != null && activity.getIntent() != null) {
            intent.putExtra("IS_MLS", activity.getIntent()
                    .getBooleanExtra("IS_MLS", false));
            intent.putExtra("MLS_PROMO_SUM",
                    activity.getIntent().getIntExtra("MLS_PROMO_SUM",
                            0));
            intent.putExtra("MLS_EMAIL", activity.getIntent()
                    .getStringExtra("MLS_EMAIL"));
        }
        // The guide screen receives the web intent as its "intent" extra; request code 1000 lets
        // the calling activity recognise the result in onActivityResult.
        Intent newIntent = GuideIntentFactory.createIntent(activity, "mcafee.intent.action.reg_permission_guide");
        newIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        newIntent.putExtra("intent", intent);
        newIntent.putExtra("trigger_id", triggerId);
        activity.startActivityForResult(newIntent, 1000);
    }

    boolean isRegistrationValid(String token) {
        // The result depends only on stored registration state.
        return registrationStorage.isRegistered();
    }

    boolean checkServerToken() {
        boolean ret = false;
        Log2.debug("ActivationFlowHelper", "checkServerToken");

        Constants.DialogID result = Constants.DialogID.ACTIVATION_SUCCESS;
        String installId = getInstallId();
        // Null, empty or "0" all count as a missing install id, and the method then returns false.
        if (installId == null || installId.compareToIgnoreCase("0") == 0
                || installId.compareToIgnoreCase("") == 0) {
            /** Missing or zero install id **/
            result = Constants.DialogID.ACTIVATION_MISSING_OR_INVALID_INSTALLID;
            Log2.debug("ActivationFlowHelper", "Invalid or missing server token");
        } else {
            // An unregistered device with auto-verify disabled yields true; every other valid-id
            // case takes its result from autoVerify.
            if (!isRegistrationValid(installId)) {
                if (!configManager.isAutoVerifyEnabled()) {
                    ret = true;
                }
                else {
                    ret = autoVerify();
                }
            } else {
                ret = autoVerify();
            }
        }
        return ret;
    }

    /**
     * Returns false only outside managed configuration when there is no user email and the
     * subscription is expired, inactive or unverified, also marking the user unmanaged; every
     * other path returns true after setting IS_ISP_BUILD.
     */
    boolean getSubscriptionInformation() {
        boolean validRegistration = false;

        Log2.debug("ActivationFlowHelper", "getSubscriptionInformation ");
        String uemail = registrationStorage.getUserEmail();

        if (Log2.isLoggable("ActivationFlowHelper", Log.DEBUG)) {
            Log2.debug("ActivationFlowHelper", "getSubscriptionInformation " + uemail);
        }

        if (configManager.isManagedConfiguration()) {
            // Writes the stored managed account back and marks it as applied.
            registrationStorage.setManagedAccount(registrationStorage.getManagedAccount());
            registrationStorage.setManagedAccountApplied(true);
        } else {
            if (TextUtils.isEmpty(uemail)
                    && (registrationStorage.isSubscriptionExpired() || !registrationStorage
                        .isSubscriptionActive() || !registrationStorage.isSubscriptionVerified()))
                {
                /*
                 * Device does not have any account associated with it
                 */
                registrationStorage.setUserManaged(false);
                validRegistration = false;
                return validRegistration;
            }
        }

        if (!registrationStorage.isSubscriptionExpired() && registrationStorage.isSubscriptionActive()
                && registrationStorage.isSubscriptionVerified()) {
            validRegistration = true;
        }

        try {
            // setConfig may throw UseConfigSpecificMethod; it is only logged, and the method still
            // returns true.
            configManager.setConfig(ConfigManager.Configuration.IS_ISP_BUILD, "true");
        } catch (UseConfigSpecificMethod muce) {
            Log2.debug("ActivationFlowHelper", "getSubscriptionInformation()", muce);
        }

        return true;

    }

    boolean autoVerify() {
        Constants.DialogID result = Constants.DialogID.ACTIVATION_SUCCESS;
        // Succeeds only when storage reports auto-verify support and getSubscriptionInformation
        // returns true.
        if (registrationStorage.isAutoVerifySupported()) {
            if (getSubscriptionInformation() == true) {
                Log2.debug("ActivationFlowHelper", "autoVerify");
                return true;
            }
        }
        // Fail to be auto verified.
        return false;
    }

    void updateActivationState() {

        // Both flags are always written together with the same value.
        if (this.checkServerToken()) {
            registrationStorage.setActivationState(true);
            registrationStorage.setVerificationState(true);
        } else {
            registrationStorage.setActivationState(false);
            registrationStorage.setVerificationState(false);
        }

    }

}
