package com.zenrivio.wsstorage;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.text.TextUtils;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.dynamicbranding.DynamicBrandingConfig;
import com.zenrivio.encryption.AESEncryption;
import com.zenrivio.encryption.PinHasher;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

/**
 * The app's persistent state (preferences "QuaveVexAppConfig", some of them encrypted, and the
 * contact list of {@link StorageDatabase}). The subclasses add their own values.
 */
public class StateManager {
    private static final String PREFS = "QuaveVexAppConfig";
    private static final long WEEK = 7 * 86400000L;
    private static volatile StateManager instance;

    /** The contact list shared by every instance. */
    protected static StorageDatabase storage;
    /** The key of the encrypted preferences, shared by every instance. */
    protected static String encryptionKey;

    protected Context context;

    protected StateManager() {
    }

    public static StateManager getInstance(Context context) {
        if (instance == null) {
            synchronized (StateManager.class) {
                if (instance == null) {
                    StateManager manager = new StateManager();
                    manager.context = context.getApplicationContext();
                    manager.initEncryptionKey();
                    if (storage == null) {
                        storage = new StorageDatabase(manager.context);
                    }
                    instance = manager;
                }
            }
        }
        return instance;
    }

    public static void initialize(Context context) {
        getInstance(context);
    }

    protected SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Reads the key of the encrypted preferences from the configuration, making one the first time. */
    protected void initEncryptionKey() {
        ConfigManager config = ConfigManager.getInstance(context);
        String key = config.getValue(ConfigManager.Configuration.ENC_KEY);
        if (TextUtils.isEmpty(key)) {
            byte[] bytes = new byte[16];
            new SecureRandom().nextBytes(bytes);
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                sb.append(String.format(Locale.US, "%02x", b));
            }
            key = sb.toString();
            config.setValue(ConfigManager.Configuration.ENC_KEY, key);
        }
        encryptionKey = key;
    }

    /** Called after a change of the stored state; subclasses tell their observers. */
    protected void notifyChanged() {
    }

    // ---- preferences

    public boolean getBooleanPref(String key, boolean def) {
        return prefs().getBoolean(key, def);
    }

    public void setBooleanPref(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }

    public long getLongPref(String key, long def) {
        return prefs().getLong(key, def);
    }

    public void setLongPref(String key, long value) {
        prefs().edit().putLong(key, value).apply();
    }

    public int getIntPref(String key, int def) {
        return prefs().getInt(key, def);
    }

    public void setIntPref(String key, int value) {
        prefs().edit().putInt(key, value).apply();
    }

    public String getStringPref(String key, String def) {
        return prefs().getString(key, def);
    }

    public void setStringPref(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    public String getEncryptedPref(String key, String def) {
        String value = prefs().getString(key, null);
        if (value == null) {
            return def;
        }
        try {
            return AESEncryption.decrypt(value, encryptionKey);
        } catch (Exception e) {
            Log2.warn("StateManager", "getEncryptedPref(" + key + ")", e);
            return def;
        }
    }

    public void setEncryptedPref(String key, String value) {
        try {
            prefs().edit().putString(key, AESEncryption.encrypt(value, encryptionKey)).apply();
        } catch (Exception e) {
            Log2.warn("StateManager", "setEncryptedPref(" + key + ")", e);
        }
    }

    public String getString2(String key, String def) {
        return getStringPref(key, def);
    }

    public void setString(String key, String value) {
        setStringPref(key, value);
    }

    public boolean isFlagSet(String flag) {
        return getBooleanPref(flag, false);
    }

    public void setFlag(String flag, boolean value) {
        setBooleanPref(flag, value);
    }

    public void setFlag(String flag) {
        setBooleanPref(flag, true);
    }

    public void removeFlag(String flag) {
        prefs().edit().remove(flag).apply();
    }

    // ---- configuration

    /** Applies the forced language, when one is stored, to the configuration. */
    public Configuration applyConfiguration(Configuration config) {
        String language = getStringPref("forced_locale", "");
        if (!TextUtils.isEmpty(language)) {
            Configuration forced = new Configuration(config);
            forced.setLocale(new Locale(language));
            return forced;
        }
        return config;
    }

    // ---- EULA, registration and licence

    public boolean isEulaAccepted() {
        return getBooleanPref("user_accepted_eula", false);
    }

    public void setEulaAccepted(boolean accepted) {
        setBooleanPref("user_accepted_eula", accepted);
    }

    public boolean isRegistered() {
        return getBooleanPref("user_registered", false);
    }

    public void setRegistrationComplete(boolean done) {
        setBooleanPref("user_registered", done);
    }

    /** Activated: a server granted a licence, whether or not it has run out since. */
    public boolean isActivated() {
        return ConfigManager.getInstance(context).getSubscriptionType() != ConfigManager.LICENSE_NONE;
    }

    public boolean isSubscriptionExpired() {
        int type = ConfigManager.getInstance(context).getSubscriptionType();
        return type == ConfigManager.LICENSE_NONE || type == ConfigManager.LICENSE_EXPIRED;
    }

    /** Milliseconds until the licence ends (negative once it has ended). */
    public long getTimeTillExpiration(boolean fromNetworkTime) {
        return ConfigManager.getInstance(context).getSubscriptionExpiryTime() - getNetworkTime();
    }

    /** A trial that ends within a week. */
    public boolean shouldShowTrialNotification() {
        return ConfigManager.getInstance(context).isTrialSubscription() && getTimeTillExpiration(false) < WEEK;
    }

    /** A paid licence that ends within a week. */
    public boolean shouldShowPaymentExpiryNotification() {
        return ConfigManager.getInstance(context).isFullVersion() && getTimeTillExpiration(false) < WEEK;
    }

    public boolean isLicenseUpdatePending() {
        return getBooleanPref("license_update_pending", false);
    }

    public void clearLicenseUpdatePending() {
        setBooleanPref("license_update_pending", false);
    }

    public long getSubscriptionCheckTime() {
        return getLongPref("subscription_check_time", 0L);
    }

    public long getNetworkTime() {
        return System.currentTimeMillis();
    }

    // ---- product

    public String getApplicationName() {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /** The version code the app last ran with ("" before its first start); the upgrade steps compare it with the installed one. */
    public String getVersionCode() {
        return getStringPref("VersionCode", "");
    }

    public void setVersionCode(String code) {
        setStringPref("VersionCode", code);
    }

    public boolean isTablet() {
        return getBooleanPref("is_tablet", false);
    }

    public void setTablet() {
        setBooleanPref("is_tablet", true);
    }

    // ---- PINs and user

    public String getUserPin() {
        return getEncryptedPref("UserPIN", "");
    }

    public String getMasterPin() {
        return getEncryptedPref("MASTER_PIN", "");
    }

    /** A temporary PIN, valid until validTill (ms). */
    public void setTempPin(String pin, long validTill) {
        setEncryptedPref("TEMP_PIN", pin);
        setLongPref("TEMP_PIN_VALID_TILL", validTill);
    }

    public String getTempPin() {
        return getEncryptedPref("TEMP_PIN", "");
    }

    public long getTempPinValidTill() {
        return getLongPref("TEMP_PIN_VALID_TILL", 0L);
    }

    public String getUserEmail() {
        return getStringPref("user_email", "");
    }

    public void setEmail(String email) {
        setStringPref("user_email", email);
    }

    public String getEmail(boolean masked, boolean html) {
        return getUserEmail();
    }

    public int getDevicePasswordAttempts() {
        return ConfigManager.getInstance(context).getInt(ConfigManager.Configuration.MUGSHOT_WRONG_PWD_ATTEMPT);
    }

    // ---- counters and flags

    public void incrementEngagement() {
        prefs().edit().putInt("engagement_count", getEngagementCount() + 1)
                .putLong("engagement_time", System.currentTimeMillis()).apply();
    }

    public int getEngagementCount() {
        return getIntPref("engagement_count", 0);
    }

    public long getEngagementTime() {
        return getLongPref("engagement_time", 0L);
    }

    public void incrementWifiIssueCount() {
        setIntPref("wifi_issue_count", getWifiIssueDetected() + 1);
    }

    public int getWifiIssueDetected() {
        return getIntPref("wifi_issue_count", 0);
    }

    public void setOobeFlags(int flags) {
        setIntPref("oobe_flags", flags);
    }

    /** The stored OOBE flags among mask. */
    public int getOobeFlags(int mask) {
        return getIntPref("oobe_flags", 0) & mask;
    }

    // ---- contacts (StorageDatabase)

    /** The names of the enabled contacts, or of all when all is set, joined by sep. */
    private String joinEntries(String column, boolean all, String sep) {
        List<String> names = new ArrayList<String>();
        synchronized (StorageDatabase.LOCK) {
            storage.open();
            Cursor cursor = storage.queryEntries();
            try {
                while (cursor.moveToNext()) {
                    if (all || cursor.getInt(cursor.getColumnIndex(StorageDatabase.COL_ENABLED)) != 0) {
                        names.add(cursor.getString(cursor.getColumnIndex(column)));
                    }
                }
            } finally {
                cursor.close();
                storage.close();
            }
        }
        return TextUtils.join(sep, names);
    }

    public String getBuddyNames(boolean all, boolean numbers) {
        return joinEntries(numbers ? StorageDatabase.COL_NAME : StorageDatabase.COL_DESC, all, ",");
    }

    public String getBuddyNamesText(boolean all, boolean numbers) {
        return joinEntries(numbers ? StorageDatabase.COL_NAME : StorageDatabase.COL_DESC, all, ", ");
    }

    public String getContactNumbers(boolean all, boolean text) {
        return joinEntries(StorageDatabase.COL_NAME, all, text ? ", " : ",");
    }

    // ---- stored values

    public String getActivationNumber() {
        return prefs().getString("ActivationNumber", "");
    }

    public String getContactNumber() {
        return prefs().getString("ContactNumber", "");
    }

    public String getDialogTitle() {
        return prefs().getString("DialogTitle", "");
    }

    public String getEnrolledPhoneNumber() {
        return prefs().getString("EnrolledPhoneNumber", "");
    }

    public String getEulaVersion() {
        return prefs().getString("EulaVersion", "");
    }

    public String getHeaderEnrMsisdn() {
        return prefs().getString("HeaderEnrMsisdn", "");
    }

    public String getInstallState() {
        return prefs().getString("InstallState", "");
    }

    public String getIotDisconnectLoc() {
        return prefs().getString("IotDisconnectLoc", "");
    }

    public String getIotId() {
        return prefs().getString("IotId", "");
    }

    public String getIotName() {
        return prefs().getString("IotName", "");
    }

    public String getLocationCommandString() {
        return prefs().getString("LocationCommandString", "");
    }

    public String getMessagesJson() {
        return prefs().getString("MessagesJson", "");
    }

    public int getMlsPromoDisplayedCount() {
        return prefs().getInt("MlsPromoDisplayedCount", 0);
    }

    public int getMlsPromoState() {
        return prefs().getInt("MlsPromoState", 0);
    }

    public String getMonetizationConfigValue() {
        return prefs().getString("MonetizationConfigValue", "0");
    }

    public String getOwnerName() {
        return prefs().getString("OwnerName", "");
    }

    public String getPhoneNumber() {
        return prefs().getString("PhoneNumber", "");
    }

    public String getPrivacyVersion() {
        return prefs().getString("PrivacyVersion", "");
    }

    public int getScMessageCount() {
        return prefs().getInt("ScMessageCount", 0);
    }

    public String getSecurityQuestions() {
        return prefs().getString("SecurityQuestions", "");
    }

    public int getSecurityQuestionsUserTipCount() {
        return prefs().getInt("SecurityQuestionsUserTipCount", 0);
    }

    public String getVersionName() {
        return prefs().getString("VersionName", "");
    }

    public String getZipFileName() {
        return prefs().getString("ZipFileName", "");
    }

    public boolean isActivationEnablePinFeatures() {
        return prefs().getBoolean("ActivationEnablePinFeatures", false);
    }

    public boolean isActivationInitialized() {
        return prefs().getBoolean("ActivationInitialized", false);
    }

    public boolean isC2dmTokenSentInUu() {
        return prefs().getBoolean("C2dmTokenSentInUu", false);
    }

    public boolean isCaptureCamera() {
        return prefs().getBoolean("CaptureCamera", false);
    }

    public boolean isCarrierPartner() {
        return prefs().getBoolean("CarrierPartner", false);
    }

    public boolean isCarrierSim() {
        return prefs().getBoolean("CarrierSim", false);
    }

    public boolean isDeviceStatusOk() {
        return prefs().getBoolean("DeviceStatusOk", false);
    }

    public boolean isDummyAccount() {
        return prefs().getBoolean("DummyAccount", false);
    }

    /** The branding manager's own done state (its content is current). */
    public boolean isDynamicBrandingDone() {
        return 0 == new DynamicBrandingConfig(context).getBrandingState();
    }

    public boolean isEnableOnWifiOnly() {
        return prefs().getBoolean("EnableOnWifiOnly", false);
    }

    public boolean isEnrollmentDataSet() {
        return prefs().getBoolean("EnrollmentDataSet", false);
    }

    public boolean isEulaTrackSuccess() {
        return prefs().getBoolean("EulaTrackSuccess", false);
    }

    public boolean isEulaTrackingAfterRegistrationSchedule() {
        return prefs().getBoolean("EulaTrackingAfterRegistrationSchedule", false);
    }

    public boolean isEulaTrackingSchedule() {
        return prefs().getBoolean("EulaTrackingSchedule", false);
    }

    public boolean isEulaVersionAfterRegistration() {
        return prefs().getBoolean("EulaVersionAfterRegistration", false);
    }

    public boolean isFreshInstallation() {
        return prefs().getBoolean("FreshInstallation", false);
    }

    public boolean isInitialScanEnabled() {
        return prefs().getBoolean("InitialScanEnabled", false);
    }

    public boolean isLegacyActivated() {
        return prefs().getBoolean("LegacyActivated", false);
    }

    public boolean isLockOnAdminDisableEnabled() {
        return prefs().getBoolean("LockOnAdminDisableEnabled", false);
    }

    public boolean isLockOnRestart() {
        return prefs().getBoolean("LockOnRestart", false);
    }

    public boolean isManageNotifications() {
        return prefs().getBoolean("ManageNotifications", true);
    }

    public boolean isMlsQuickTourComplete() {
        return prefs().getBoolean("MlsQuickTourComplete", false);
    }

    public boolean isMlsQuickTourCompleted() {
        return prefs().getBoolean("MlsQuickTourCompleted", false);
    }

    public boolean isMlsQuickTourStarted() {
        return prefs().getBoolean("MlsQuickTourStarted", false);
    }

    public boolean isMmsAlarm() {
        return prefs().getBoolean("MmsAlarm", false);
    }

    public boolean isNonCarrierPartner() {
        return prefs().getBoolean("NonCarrierPartner", false);
    }

    public boolean isProgramLocked() {
        return prefs().getBoolean("ProgramLocked", false);
    }

    public boolean isQuickTourComplete() {
        return prefs().getBoolean("QuickTourComplete", false);
    }

    public boolean isRegistrationInProgress() {
        return prefs().getBoolean("RegistrationInProgress", false);
    }

    public boolean isRegistrationPending() {
        return prefs().getBoolean("RegistrationPending", false);
    }

    public boolean isSurveySubmitPending() {
        return prefs().getBoolean("SurveySubmitPending", false);
    }

    public boolean isUserSelectedWifiProtectionOn() {
        return prefs().getBoolean("UserSelectedWifiProtectionOn", false);
    }

    public boolean isWatchConnection() {
        return prefs().getBoolean("WatchConnection", false);
    }

    public boolean isWatchConnectionOnce() {
        return prefs().getBoolean("WatchConnectionOnce", false);
    }

    public boolean isWatchStatusSupported() {
        return prefs().getBoolean("WatchStatusSupported", false);
    }

    public boolean isWearLockDeviceEnabled() {
        return prefs().getBoolean("WearLockDeviceEnabled", false);
    }

    public boolean isWearLowBatteryEnabled() {
        return prefs().getBoolean("WearLowBatteryEnabled", false);
    }

    public boolean isWearNotifyDeviceEnabled() {
        return prefs().getBoolean("WearNotifyDeviceEnabled", false);
    }

    public boolean isWearNotifyWatchEnabled() {
        return prefs().getBoolean("WearNotifyWatchEnabled", false);
    }

    public boolean isWearSettingsEnabled() {
        return prefs().getBoolean("WearSettingsEnabled", false);
    }

    public boolean isWearSoundEnabled() {
        return prefs().getBoolean("WearSoundEnabled", false);
    }

    public boolean isWearVibrateDeviceEnabled() {
        return prefs().getBoolean("WearVibrateDeviceEnabled", false);
    }

    public boolean isWearVibrateWatchEnabled() {
        return prefs().getBoolean("WearVibrateWatchEnabled", false);
    }

    public void setApInitialScanEnable(boolean value) {
        prefs().edit().putBoolean("ApInitialScanEnable", value).apply();
    }

    public void setAppUpdated(boolean value) {
        prefs().edit().putBoolean("AppUpdated", value).apply();
    }

    public void setBackgroundFlag(boolean value) {
        prefs().edit().putBoolean("BackgroundFlag", value).apply();
    }

    public void setDaShown(boolean value) {
        prefs().edit().putBoolean("DaShown", value).apply();
    }

    public void setDebugLoggingEnabled(boolean value) {
        prefs().edit().putBoolean("DebugLoggingEnabled", value).apply();
    }

    public void setEulaTrackSuccess(boolean value) {
        prefs().edit().putBoolean("EulaTrackSuccess", value).apply();
    }

    public void setEulaTrackingAfterRegistrationSchedule(boolean value) {
        prefs().edit().putBoolean("EulaTrackingAfterRegistrationSchedule", value).apply();
    }

    public void setEulaTrackingSchedule(boolean value) {
        prefs().edit().putBoolean("EulaTrackingSchedule", value).apply();
    }

    public void setEulaVersion(String value) {
        prefs().edit().putString("EulaVersion", value).apply();
    }

    public void setEulaVersionAfterRegistration(boolean value) {
        prefs().edit().putBoolean("EulaVersionAfterRegistration", value).apply();
    }

    public void setFreshInstall(boolean value) {
        prefs().edit().putBoolean("FreshInstall", value).apply();
    }

    public void setFreshInstallation(boolean value) {
        prefs().edit().putBoolean("FreshInstallation", value).apply();
    }

    public void setHasOasCommandBeenSent(boolean value) {
        prefs().edit().putBoolean("HasOasCommandBeenSent", value).apply();
    }

    public void setHeaderEnrMsisdn(String value) {
        prefs().edit().putString("HeaderEnrMsisdn", value).apply();
    }

    public void setIotDisconnectLoc(String value) {
        prefs().edit().putString("IotDisconnectLoc", value).apply();
    }

    public void setIotId(String value) {
        prefs().edit().putString("IotId", value).apply();
    }

    public void setIotDisconnectTime(long value) {
        prefs().edit().putLong("IotDisconnectTime", value).apply();
    }

    public void setMcc(String value) {
        prefs().edit().putString("Mcc", value).apply();
    }

    public void setMlsPromoDisplayedCount(int value) {
        prefs().edit().putInt("MlsPromoDisplayedCount", value).apply();
    }

    public void setMlsPromoLaunchCount(int value) {
        prefs().edit().putInt("MlsPromoLaunchCount", value).apply();
    }

    public void setMlsPromoState(int value) {
        prefs().edit().putInt("MlsPromoState", value).apply();
    }

    public void setMlsQuickTourStarted(boolean value) {
        prefs().edit().putBoolean("MlsQuickTourStarted", value).apply();
    }

    public void setMonetizationConfigValue(String value) {
        prefs().edit().putString("MonetizationConfigValue", value).apply();
    }

    public void setOobeActivationCompleted(boolean value) {
        prefs().edit().putBoolean("OobeActivationCompleted", value).apply();
    }

    public void setPrivacyVersion(String value) {
        prefs().edit().putString("PrivacyVersion", value).apply();
    }

    public void setReAuthCheckPending(boolean value) {
        prefs().edit().putBoolean("ReAuthCheckPending", value).apply();
    }

    public void setRegistrationResumeRequired(boolean value) {
        prefs().edit().putBoolean("RegistrationResumeRequired", value).apply();
    }

    public void setScBannerStatus(boolean value) {
        prefs().edit().putBoolean("ScBannerStatus", value).apply();
    }

    public void setSecurityQuestionsUserTipCount(int value) {
        prefs().edit().putInt("SecurityQuestionsUserTipCount", value).apply();
    }

    public void setSendForcedAuthSim(boolean value) {
        prefs().edit().putBoolean("SendForcedAuthSim", value).apply();
    }

    public void setStateQueryPending(boolean value) {
        prefs().edit().putBoolean("StateQueryPending", value).apply();
    }

    public void setUnsafeSimInsertedTime(long value) {
        prefs().edit().putLong("UnsafeSimInsertedTime", value).apply();
    }

    public void setUnsafeSimState(int value) {
        prefs().edit().putInt("UnsafeSimState", value).apply();
    }

    public void setUserSelectedWifiProtectionOn(boolean value) {
        prefs().edit().putBoolean("UserSelectedWifiProtectionOn", value).apply();
    }

    /** Forgets the user's stored Wi-Fi choices. */
    public void clearWifiChoiceList() {
        prefs().edit().remove("WifiChoiceList").apply();
    }

    public void setVersionName(String value) {
        prefs().edit().putString("VersionName", value).apply();
    }

    public void setVsmInitialScanEnable(boolean value) {
        prefs().edit().putBoolean("VsmInitialScanEnable", value).apply();
    }

    public void setWatchConnection(boolean value) {
        prefs().edit().putBoolean("WatchConnection", value).apply();
    }

    public void setWatchConnectionOnce(boolean value) {
        prefs().edit().putBoolean("WatchConnectionOnce", value).apply();
    }

    public void setWelcomeScreenShown(boolean value) {
        prefs().edit().putBoolean("WelcomeScreenShown", value).apply();
    }

    public void setZipFileName(String value) {
        prefs().edit().putString("ZipFileName", value).apply();
    }

    public boolean shouldShowDeviceAdmin() {
        return prefs().getBoolean("ShowDeviceAdmin", false);
    }

    public boolean shouldShowTkBanner() {
        return prefs().getBoolean("ShowTkBanner", false);
    }

    public boolean usesCarrierNumbers() {
        return prefs().getBoolean("usesCarrierNumbers", false);
    }

    // ---- anti-theft state

    /** A 6-digit PIN is stored as its hash (PINUtils compares hashes); a longer value is a hash already. */
    public void setUserPinAndNotify(String pin) {
        setEncryptedPref("UserPIN", pin.length() == 6 ? PinHasher.hash(pin) : pin);
        notifyChanged();
    }

    public void setActivationCode(String code) {
        setStringPref("ActivationCode", code);
    }

    public String getActivationCode() {
        return getStringPref("ActivationCode", "");
    }

    public void setProductKey(String key) {
        setString("encrypted_product_key", key);
    }

    public String getProductKey() {
        return getString2("encrypted_product_key", "");
    }

    public void setSubscriptionCheckTime(long time) {
        setLongPref("subscription_check_time", time);
    }

    /** The buddies, in the order they were added. */
    public Vector<BuddyEntry> getBuddies() {
        Vector<BuddyEntry> buddies = new Vector<BuddyEntry>();
        synchronized (StorageDatabase.LOCK) {
            storage.open();
            Cursor cursor = storage.queryEntries();
            try {
                while (cursor.moveToNext()) {
                    buddies.add(new BuddyEntry(cursor.getString(cursor.getColumnIndex(StorageDatabase.COL_ID)),
                            cursor.getString(cursor.getColumnIndex(StorageDatabase.COL_DESC)),
                            cursor.getString(cursor.getColumnIndex(StorageDatabase.COL_NAME)),
                            cursor.getInt(cursor.getColumnIndex(StorageDatabase.COL_ENABLED)) != 0));
                }
            } finally {
                cursor.close();
                storage.close();
            }
        }
        return buddies;
    }

    // The command queue: commands that could not reach the server, sent again with the next connection.

    public synchronized void addVisitedUrl(String command) {
        Vector<String> queue = getVisitedUrls();
        queue.add(command);
        setStringPref("CommandQueue", TextUtils.join("\n", queue));
    }

    public Vector<String> getVisitedUrls() {
        Vector<String> queue = new Vector<String>();
        for (String command : getStringPref("CommandQueue", "").split("\n")) {
            if (command.length() > 0) {
                queue.add(command);
            }
        }
        return queue;
    }

    public boolean isLocationDataEmpty() {
        return getVisitedUrls().isEmpty();
    }

    public void clearStoredRecords() {
        setStringPref("CommandQueue", "");
    }

    public boolean isQuickTourShown() {
        return getBooleanPref("QuickTourShown", false);
    }

    public void setQuickTourShown(boolean shown) {
        setBooleanPref("QuickTourShown", shown);
    }

    public boolean isLocationFeatureEnabled() {
        return getBooleanPref("LocationFeatureEnabled", false);
    }

    public boolean isNormalImsiUsed() {
        return getBooleanPref("NormalImsiUsed", false);
    }

    public void markNormalImsiUsed() {
        setBooleanPref("NormalImsiUsed", true);
    }

    public String getCarrierNumbers() {
        return getStringPref("CarrierNumbers", "");
    }

    public String getOemNumbers() {
        return getStringPref("OemNumbers", "");
    }

    /** The name of the connected watch of that id (setIotId keeps the id). */
    public void setIotName(String name, String id) {
        prefs().edit().putString("IotName", name).apply();
    }

    public String getEbizAccountId() {
        return getStringPref("EbizAccountId", "");
    }

    public void setEbizAccountId(String accountId) {
        setStringPref("EbizAccountId", accountId);
    }

    public boolean shouldHideDrawerArrow() {
        return getBooleanPref("HideDrawerArrow", false);
    }

    public boolean isFingerprintOptionEnabled() {
        return prefs().getBoolean("FingerprintOptionEnabled", true);
    }

    public boolean isWipeInProgress() {
        return getBooleanPref("WipeInProgress", false);
    }

    public long getIotDisconnectTime() {
        return prefs().getLong("IotDisconnectTime", 0);
    }

    /** Whether the wear screen's new-feature overlay has been shown. */
    public boolean isIotWearableInfo() {
        return getBooleanPref("IotWearableInfo", false);
    }

    public void setIotWearableInfo() {
        setBooleanPref("IotWearableInfo", true);
    }

    /** The app is still starting: its framework has not finished initializing. */
    public boolean isInitializing() {
        return !com.zenrivio.android.framework.FrameworkManager.getInstance(context).isInitialized();
    }

    /** The install id activation goes with: the referrer's ("branding.referrer" iid), else the product's; "" when none. */
    public String getActivationInstallId() {
        String iid = ((com.zenrivio.android.settings.EditableStorage) new com.zenrivio.android.settings.StorageManagerDelegate(context)
                .getStorage("branding.referrer")).getString("iid", null);
        return TextUtils.isEmpty(iid) ? com.zenrivio.product.ProductInfo.getString(context, "install_id") : iid;
    }

    /** How many devices the subscription covers, as the activation server gave it ("1" when it gave none). */
    public String getTotalLicenses() {
        return getStringPref("TotalLicenses", "1");
    }

    /** The security questions: each question's index in ws_security_questions and its answer, all joined by '#'. */
    public void setSecurityQuestions(String questions) {
        prefs().edit().putString("SecurityQuestions", questions).apply();
    }

    /** The launches counted since the MLS promo state last moved, as setMlsPromoLaunchCount stored them. */
    public int getMlsPromoLaunchCount() {
        return prefs().getInt("MlsPromoLaunchCount", 0);
    }

    /** Debug logging: how many clicks turn it on. */
    public void setNumberOfClicks(int value) {
        prefs().edit().putInt("NumberOfClicks", value).apply();
    }

    /** Debug logging: the time span the clicks must fall within. */
    public void setClicksTimeSpan(long value) {
        prefs().edit().putLong("ClicksTimeSpan", value).apply();
    }

    /** Debug logging: how long logging runs once on. */
    public void setLoggingDuration(long value) {
        prefs().edit().putLong("LoggingDuration", value).apply();
    }
}
