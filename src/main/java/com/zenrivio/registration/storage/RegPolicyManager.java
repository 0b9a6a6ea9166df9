/*
 * A process-wide singleton over StateManager that holds registration and activation state. Most
 * setters and getters persist values through the inherited boolean, string, long and encrypted
 * preference helpers. Five values (activationCode, countryCode, sessionToken, deviceToken,
 * partnerId) live only in fields and are gone when the process ends. getInstance has to create the
 * instance before any other call, because it assigns the application context, sets up the
 * encryption key and opens the static storage. setSubscriptionTime chains several steps: it
 * computes the expiry, reports, clears payment reminders, notifies components in the background,
 * sets a trial or free flag and schedules a subscription check.
 */
package com.zenrivio.registration.storage;

import android.content.Context;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.zenrivio.android.collect.TaskExecutor;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.license.ComponentRegistrar;
import com.zenrivio.encryption.PinHasher;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.resources.ResourceIds;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.StateManager;
import com.zenrivio.wsstorage.StorageDatabase;
import com.ixsarix.core.SubscriptionCheckTask;

import java.util.Random;

public final class RegPolicyManager extends StateManager {

    /**
     * Created lazily and guarded by the synchronized getInstance.
     */
    private static RegPolicyManager instance = null;

    /**
     * The context field is not set here; getInstance assigns it right after construction.
     */
    private RegPolicyManager(Context context) {
        Log2.debug("PolicyManager", "init RegpolicyManager");
        //Make sure singleton from parent class is initialized as well
        StateManager.getInstance(context.getApplicationContext());
    }

    /**
     * On the first call it builds the instance, assigns the application context and only then
     * calls initEncryptionKey. On later calls it only restores the context if it is null and
     * ignores the argument otherwise.
     */
    public static synchronized RegPolicyManager getInstance(Context context) {
        if (instance==null) {
            instance = new RegPolicyManager(context);
            instance.context = context.getApplicationContext();
            instance.initEncryptionKey();
            // The static storage field is replaced only when the singleton is first created.
            storage = new StorageDatabase(context);
        } else {
            if (instance.context==null) {
                instance.context = context.getApplicationContext();
            }
        }
        return instance;
    }

    public void setSubscriptionTime(long startTime) {
        ConfigManager configInstance = ConfigManager.getInstance(context);
        long gracePeriod = configInstance.getLongConfig(ConfigManager.Configuration.SUBSCRIPTION_EXPIRY_HRS);
        // Converts hours to milliseconds and subtracts 10 seconds. For example 24 h gives
        // 24*3600000 - 10000 = 86,390,000 ms, and 0 h gives -10000, which is then clamped to 0, so
        // expiry equals the start time.
        gracePeriod = gracePeriod * 60 * 60 * 1000 - 10 * 1000;

        if (gracePeriod < 0) {
            gracePeriod = 0;
        }
        // The report reads the subscription type from ConfigManager, not from the times stored
        // just below.
        sendLicenseChangeReport();
        setLongPref("SubscriptionExpiryTime", startTime + gracePeriod);
        setLongPref("SubscriptionStartTime", startTime);
        clearPaymentNotifications();

        final ConfigManager configMgr = ConfigManager.getInstance(context);
        // Runs on TaskExecutor, so this method returns without waiting, and components may be
        // notified after the flags below are written.
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Log2.debug("PolicyManager", "Informing other components about subscription change: ");
                new ComponentRegistrar(context).notifyLicenseChanged();
            }
        });

        // A free subscription sets only the free flag to true. Otherwise only the trial flag is
        // written, true or false, and the free flag keeps its old value.
        if (!configMgr.isFreeSubscription()) {
            if (configMgr.isTrialSubscription()) {
                setSubscriptionTrialAtExpiry(true);
            } else {
                setSubscriptionTrialAtExpiry(false);
            }
        } else {
            setSubscriptionFreeAtExpiry(true);
        }

        SubscriptionCheckTask.schedule(context, true);
    }

    public void setShowingWelcomeScreen(boolean value) {
        setBooleanPref("ShowingWelcomeScreenFlag", value);
    }

    /**
     * Reads ShowedWelcomeScreenFlag, which setShowedWelcomeScreen writes; setShowingWelcomeScreen
     * writes a different key.
     */
    public boolean isShowedWelcomeScreen() {
        return getBooleanPref("ShowedWelcomeScreenFlag", false);
    }

    @Override
    public void setUserPinAndNotify(String pin) {
        // PINs that are empty or shorter than 6 characters are ignored without error. Others are
        // stored as setPin stores them (a 6-digit PIN as its hash).
        if (TextUtils.isEmpty(pin) || pin.length() < 6) {
            Log2.debug("PolicyManager", "Empty PIN or PIN Length is less than 6 digits");
            return;
        } else {
            setPin(pin);
        }
    }

    public String getActivationSmsPhoneNo() {
        // Stored encrypted; the result is an empty string when never set.
        String msisdn = getEncryptedPref("ACTIVATION_SMS_PHONE_NO", "");
        return msisdn;
    }

    /**
     * Null or shorter than 6 characters does nothing. Exactly 6 characters stores
     * PinHasher.hash(pin), for example "123456". Longer input such as "1234567" is stored as
     * given. Both cases go through the encrypted preference.
     */
    public void setPin(String pin) {
        if (TextUtils.isEmpty(pin) || pin.length() < 6) {
            Log2.debug("PolicyManager", "Empty PIN or PIN Length is less than 6 digits");
            return;
        } else if (pin.length() == 6) { //just 6 digit pin
            //hash the pin and store
            setEncryptedPref("UserPIN", PinHasher.hash(pin));
        } else {
            setEncryptedPref("UserPIN", pin);
        }
    }

    public void setShowedWelcomeScreen(boolean value) {
        setBooleanPref("ShowedWelcomeScreenFlag", value);
    }

    public boolean isGoToWebActivation() {
        // Defaults to true, so web activation applies until it is set to false.
        return getBooleanPref("GO_TO_WEB_ACTIVATION", true);
    }

    public void setActivationSmsPhoneNo(String phoneNo) {
        setEncryptedPref("ACTIVATION_SMS_PHONE_NO", phoneNo);
    }

    public void setPhoneVerificationPostActivation(boolean isRequired) {
        setBooleanPref("PHONE_VERIFICATION_POST_ACTIVATION", isRequired);
    }

    /**
     * These fields are in memory only, and each getter returns null until its setter runs.
     */
    private String activationCode, countryCode, sessionToken, deviceToken, partnerId;

    public void setActivationCode2(String activationCode){
        this.activationCode = activationCode;
    }

    public void setGoToWebActivation(boolean isActivationWebView) {
        setBooleanPref("GO_TO_WEB_ACTIVATION", isActivationWebView);
    }

    @Override
    public void setActivationCode(String countryCode){
        this.countryCode = countryCode;
    }

    public void setDisplayPhoneNo(boolean bDisplay) {
        final ConfigManager configManager = ConfigManager.getInstance(context);
        boolean featureEnabled = configManager.isDisplayPhoneNoAllowed();
        // The result is true only if display is allowed and either track-SIM is on in config or
        // the component feature is enabled. The || skips the ComponentRegistrar lookup when
        // track-SIM is already on. Example: allowed, with track-SIM off and the feature off, gives
        // false.
        featureEnabled = featureEnabled & (configManager.isTrackSimEnabled()
                || new ComponentRegistrar(context).isFeatureEnabled(context.getString(ResourceIds.StringRes.feature_track_sim)));
        // A false result is stored even when bDisplay is true.
        setBooleanPref("DISPLAY_PHONE_NO", bDisplay && featureEnabled);
    }

    public boolean isDisplayPhoneNo() {
        // Defaults to true when nothing has been stored.
        return getBooleanPref("DISPLAY_PHONE_NO", true);
    }

    public String getRandomContentForTuvCertification() {
        return getEncryptedPref("RANDOM_CONTENT_FOR_TuV_CERTIFICATION", "");
    }

    public void setSessionToken(String setSessionToken) {
        this.sessionToken = setSessionToken;
    }

    public void setMsisdnFlow(boolean isMsisdnFlow) {
        setBooleanPref("IS_MSISDN_FLOW", isMsisdnFlow);
    }

    public void generateRandomContent() {
        // Stores the decimal text of a random int, which may be negative.
        setEncryptedPref("RANDOM_CONTENT_FOR_TuV_CERTIFICATION",
                (new Random()).nextInt() + "");
    }

    public void setDeviceToken(String deviceToken) {
        this.deviceToken = deviceToken;
    }

    public void setPreInstalled(boolean preInstalled) {
        setBooleanPref("IS_PRE_INSTALLED", preInstalled);
    }

    public void setPartnerId(String partnerId) {
        this.partnerId = partnerId;
    }

    public void setReactivation(boolean reactivation) {
        setBooleanPref("IS_REACTIVATION", reactivation);
    }

    public boolean isMsisdnFlow() {
        return getBooleanPref("IS_MSISDN_FLOW", false);
    }

    public void setLegacyPinCreated(boolean isLegacyPinCreated) {
        setBooleanPref("LEGACY_PIN_CREATED", isLegacyPinCreated);
    }

    public boolean isPreInstalled() {
        return getBooleanPref("IS_PRE_INSTALLED", false);
    }

    public boolean isReactivation() {
        return getBooleanPref("IS_REACTIVATION", false);
    }

    public boolean isLegacyPinCreated() {
        return getBooleanPref("LEGACY_PIN_CREATED", false);
    }

    public String getActivationCode2(){
        return this.activationCode;
    }

    @Override
    public String getActivationCode(){
        return this.countryCode;
    }

    public String getSessionToken(){
        return this.sessionToken;
    }

    public String getDeviceToken() {
        return this.deviceToken;
    }

    public String getPartnerId() {
        return this.partnerId;
    }

    /** Whether the number is the one the user registered with. */
    public boolean isRegisteredNumber(String number) {
        // Null or empty input returns false without comparing. Otherwise PhoneNumberUtils.compare
        // matches the number against the stored one.
        return !TextUtils.isEmpty(number) && PhoneNumberUtils.compare(number, getPhoneNumber());
    }

    /** Tells the reporting framework that the licence changed. */
    public void sendLicenseChangeReport() {
        Report report = ReportBuilder.create("license_change");
        // The subscription type is sent as its string form.
        report.putField("license", String.valueOf(ConfigManager.getInstance(context).getSubscriptionType()));
        new ReportManagerDelegate(context).report2(report);
    }

    /** The payment reminders of the old licence no longer apply. */
    public void clearPaymentNotifications() {
        // Zero resets the payment notification time.
        setLongPref("PaymentNotificationTime", 0L);
    }

    public void setSubscriptionTrialAtExpiry(boolean trial) {
        setBooleanPref("SubscriptionTrialAtExpiry", trial);
    }

    public void setSubscriptionFreeAtExpiry(boolean free) {
        setBooleanPref("SubscriptionFreeAtExpiry", free);
    }

    public void setMasterPin(String pin) {
        setEncryptedPref("MASTER_PIN", pin);
    }

    /** The install id: the referrer's ("branding.referrer" iid), else the product's. */
    public String getBrandingIid() {
        // Reads iid from the "branding.referrer" storage; if it is missing or empty, falls back to
        // ProductInfo's install_id.
        String iid = ((com.zenrivio.android.settings.EditableStorage) new com.zenrivio.android.settings.StorageManagerDelegate(context)
                .getStorage("branding.referrer")).getString("iid", null);
        return TextUtils.isEmpty(iid) ? com.zenrivio.product.ProductInfo.getString(context, "install_id") : iid;
    }

    public void setUserEmail(String email) {
        setEmail(email);
    }

    public void setActivationIsDummyMcAfeeAccount(boolean dummy) {
        // Writes straight through the preferences editor; apply stores in memory at once and
        // writes to disk asynchronously.
        prefs().edit().putBoolean("DummyAccount", dummy).apply();
    }

    public void setTotalLicenses(String count) {
        setStringPref("TotalLicenses", count);
    }

    public void setRemainingLicenses(String count) {
        setStringPref("RemainingLicenses", count);
    }

    /** Stores the PIN as setPin does; sent tells whether the server has it already. */
    public void setPin(String pin, boolean sent) {
        setPin(pin);
        // The sent flag is written even when setPin ignored a short PIN.
        setBooleanPref("PinSentToServer", sent);
    }

    /** Whether the user's e-mail address is verified: only then it goes to the server, to authenticate. */
    public boolean isEmailVerified() {
        return getBooleanPref("EmailVerified", false);
    }

    // ---- the activation screen's entries (DeviceAndPinState, ActivationFlowHelper)

    /** The MCC seen at the first activation attempt, kept so the phone prefix stays. */
    public String getActivationMcc() {
        // Defaults to an empty string when never set.
        return getStringPref("ActivationMcc", "");
    }

    public void setActivationMcc(String mcc) {
        setStringPref("ActivationMcc", mcc);
    }

    /** The account's e-mail address: the one the user gave. */
    public String getMcAfeeEmail() {
        return getUserEmail();
    }

    /** The phone number as the user typed it. */
    public String getUserInputPn() {
        return getStringPref("UserInputPn", "");
    }

    public void setUserPhoneNumber(String number) {
        setStringPref("UserInputPn", number);
    }

    public boolean hasValidPin() {
        // Any non-empty stored string counts; the value itself is not checked.
        return !TextUtils.isEmpty(getStringPref("ValidPin", ""));
    }

    public void setValidPin(String pin) {
        setStringPref("ValidPin", pin);
    }

    /** Whether the device tells its own phone number. */
    public boolean isPhoneNumberAvailable() {
        // Asks the device each call; nothing is cached.
        return !TextUtils.isEmpty(com.ixsarix.utils.CommonPhoneUtils.getPhoneNumber(context));
    }

    public void resetActivationCode(String code) {
        // Delegates to setActivationCode, so the code ends up in the countryCode field.
        setActivationCode(code);
    }

    public void setCountry(String simOperator) {
        setStringPref("Country", simOperator);
    }

    public void setLastSubmitTime(long time) {
        setLongPref("LastSubmitTime", time);
    }

    public void setPhoneNumber(String number) {
        setStringPref("PhoneNumber", number);
    }

    public String getCountryCode() {
        return getStringPref("CountryCode", "");
    }

    public void setCountryCode(String code) {
        setStringPref("CountryCode", code);
    }

    public void setIsoCountryCode(String code) {
        setStringPref("IsoCountryCode", code);
    }

    public boolean getManagedAccount() {
        return getBooleanPref("ManagedAccount", false);
    }

    public void setManagedAccount(boolean managed) {
        setBooleanPref("ManagedAccount", managed);
    }

    public void setManagedAccountApplied(boolean applied) {
        setBooleanPref("ManagedAccountApplied", applied);
    }

    public void setUserManaged(boolean managed) {
        setBooleanPref("UserManaged", managed);
    }

    public boolean isAutoVerifySupported() {
        return getBooleanPref("AutoVerifySupported", false);
    }

    /** A licence the server gave is stored. */
    public boolean isSubscriptionActive() {
        // Delegates to the inherited isActivated.
        return isActivated();
    }

    public boolean isSubscriptionVerified() {
        return getBooleanPref("VerificationState", false);
    }

    public void setActivationState(boolean activated) {
        setBooleanPref("ActivationState", activated);
    }

    public void setVerificationState(boolean verified) {
        setBooleanPref("VerificationState", verified);
    }
}
