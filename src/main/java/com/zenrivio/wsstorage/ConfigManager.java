package com.zenrivio.wsstorage;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenrivio.exceptions.UseConfigSpecificMethod;

/**
 * The product configuration (each {@link Configuration} entry with its default, overridden by the
 * values set at run time) and the licence data that the activation servers grant.
 */
public class ConfigManager {
    private static final String PREFS = "ws_config";
    private static final String SUB_TYPE = "sub_type";
    private static final String SUB_EXPIRY = "sub_expiry";
    private static final String SUB_TIMESTAMP = "sub_timestamp";
    private static final String SUB_CHANGED = "sub_changed";
    private static final String SUB_CHECKED = "sub_checked";
    private static final String PREV_SUB_TYPE = "prev_sub_type";
    private static final String PERSISTED_FLAGS = "persisted_flags";

    /** Licence types: not activated, trial, expired, paid, premium, free, no-check. */
    public static final int LICENSE_NONE = 0;
    public static final int LICENSE_TRIAL = 1;
    public static final int LICENSE_EXPIRED = 2;
    public static final int LICENSE_PAID = 3;
    public static final int LICENSE_PREMIUM = 4;
    public static final int LICENSE_FREE = 5;

    /** Feature bits of MSSComponentConfig: all that need no activation, WS, and no ads. */
    private static final long BASE_FEATURES = 0x3FFEL;
    private static final long WS_FEATURE = 0x1L;
    private static final long NO_ADS_FEATURE = 0x4000L;

    private static volatile ConfigManager instance;
    private final Context context;
    private final SharedPreferences prefs;

    public enum Configuration {
        AFFID_SKU_PAIR(""),
        AFFID_SKU_PAIR_UNIFIED(""),
        AB_VERSION(""),
        ALARM_INTERVAL("60"),
        ALLOW_MANAGE_SPACE(""),
        ALLOW_TELCO(""),
        APP_LOG_ENABLED(""),
        BUILD_TAG(""),
        CDC_PLATFORM_URL(""),
        CLIENT_UPDATE_INTERVAL("86400000"),
        CLU_ENABLED(""),
        CREATE_ASK_PIN(""),
        CSP_APP_KEY(""),
        CSP_REPORTING_APP_ID(""),
        CSP_SHARED_KEY(""),
        DATAMONETIZATION_BATCH_TRIGGER_END_TIME("06:00"),
        DATAMONETIZATION_BATCH_TRIGGER_START_TIME("00:00"),
        DATAMONETIZATION_MAX_DAYS_TO_SEND_DATA("30"),
        DEFERRED_REGISTRATION_EXPIRE_DAY("30"),
        DISABLE_ALL_NOTIFICATION(""),
        EMAIL_MUGSHOT_ENABLED(""),
        ENABLE_LICENSE_AGREE_MENU_OPTION("true"),
        ENABLE_OPEN_SOURCE_LICENSES_MENU_OPTION("true"),
        ENABLE_PURCHASE_AND_PROMOTION_CONTROLS("true"),
        ENABLE_SHARE_MENU_OPTION("true"),
        ENABLE_UPTRADE_IN_ACTIVE_SUBSCRIPTION(""),
        ENC_BASE_KEY(""),
        ENC_KEY(""),
        ENC_KEY_ID(""),
        EULA_ACCEPTED("1"),
        EULA_DECLINED("0"),
        EULA_VERSION(""),
        EULA_VERSION_SERVER_URL(""),
        FETCH_EXPIRY_DATE_HANDLER_URL(""),
        FILE_CHUNK_SIZE_KB("64"),
        FORCED_AUTHSIM_COUNT("0"),
        FORCED_AUTHSIM_LIMIT("0"),
        FORCE_LANG_AND_BRANDING(""),
        FORCE_PHONE(""),
        FORCE_REGISTRATION("true"),
        FORCE_SUB_KEY_DURING_ACTIVATION(""),
        FORCE_TABLET(""),
        FORCE_UPGRADE_SERVER_URL(""),
        HIDE_SMART_SCHEDULE(""),
        INSTRUMENTATION_HANDLER_URL(""),
        IS_AN_AUTHSIM(""),
        IS_CDC_DRAWER_ENABLED(""),
        IS_FREE_UNLIMITED_PRODUCT(""),
        IS_ISP_BUILD(""),
        LEGACY_ACTIVATION_SUPPORT(""),
        LEGAL_REQUIREMENT_FLAG(""),
        LICENSE_TYPE("0"),
        LOOP_BACK_TIMEOUT_SECS("30"),
        MAX_PIN_ATTEMPTS("5"),
        MIN_HIGH_PRIORITY_NOTIFICATION_LEVEL("2"),
        MIN_TICKER_PRIORITY_NOTIFICATION_LEVEL("2"),
        MONETIZATION_SERVER_URL(""),
        MUGSHOT_WRONG_FIND_DEVICE_PWD_ATTEMPT("3"),
        MUGSHOT_WRONG_PWD_ATTEMPT("3"),
        MUGSHOT_WRONG_UNSAFE_PWD_ATTEMPT("3"),
        MUS_FEATURELIST("0"),
        MUS_SERVER_URL("https://api.service.example/devicecommunication/unifiedsecurity"),
        NET_REQUEST_TIMEOUT_SECS("30"),
        NPS_SURVEY_UPDATE_SCHEDULER_INTERVAL("86400000"),
        NPS_TRAFFIC_STATUS_URL(""),
        NPS_TRAFFIC_UPDATE_URL(""),
        ODT_ALLOWED(""),
        ODT_RENEWAL_AUTO_CLOSE_TIME("0"),
        ODT_RENEWAL_BANNER_CHECK_DAY("7"),
        ODT_RENEWAL_BANNER_CLOSED(""),
        ODT_RENEWAL_BANNER_REAPPER_DAY("7"),
        ONECLICK_DOWNLOAD_ENABLED(""),
        OOBE_ACTIVATION_WEB_URL(""),
        ORIGIN_COUNTRY(""),
        PAYMENT_ENABLED(""),
        PIN_LOCK_DURATION("1800000"),
        PRIVACY_VERSION(""),
        REQUIRE_SMS_CONSENT(""),
        RESTRICT_TIME_OF_LOCK_AND_ALARM(""),
        SECURITY_QUESTION_ENABLED("true"),
        SECURITY_QUESTION_USER_TIP_INTERVAL("604800000"),
        SECURITY_QUESTION_USER_TIP_SCHEDULE_LIMIT("3"),
        SERVER_LOGIN_URL(""),
        SERVER_PT_URL(""),
        SERVER_SEQ_NUM_LEN("8"),
        SERVER_SMS_NUMBER(""),
        SERVER_URL(""),
        SHOW_NOT_ACTIVATED_NOTIFICATION_COUNT("3"),
        SHOW_NOT_ACTIVATED_NOTIFICATION_FIRST_AFTER_N_REBOOTS("1"),
        SHOW_NOT_ACTIVATED_NOTIFICATION_IN_Y_SECS("3600"),
        SHOW_NOT_ACTIVATED_NOTIFICATION_REQUEST(""),
        SHOW_NOT_ACTIVATED_NOTIFICATION_THEN_AFTER_Z_SECS("86400"),
        SHOW_PHONE_NUMBER_EDIT(""),
        SHOW_PIN_CREATION_CONFIRMATION_POPUP(""),
        SHOW_UPSELL_NOTIFICATION(""),
        SMS_ENABLED("true"),
        SMS_FALLBACK_ENABLED(""),
        SUBSCRIPTION_EXPIRY_HRS("0"),
        SUB_CHECKING_INTERVAL("86400000"),
        SUB_KEY_ENABLED(""),
        SUPRESS_UPSELL_FOR_FLEX(""),
        TEMP_PIN_VALIDITY_PERIOD("86400000"),
        UPA_ENABLED(""),
        UPTRADE_SUPPORTED(""),
        WATCH_MANAGER_DISCONNECT(""),
        WATCH_MANAGER_NOTIFICATION(""),
        WATCH_MANAGER_THROTTLE_TIME_MILLI_SECS("60000");

        private final String defaultValue;

        Configuration(String defaultValue) {
            this.defaultValue = defaultValue;
        }
    }

    /** One configuration value. */
    public static final class ConfigEntry {
        private final Configuration key;
        private final String value;

        ConfigEntry(Configuration key, String value) {
            this.key = key;
            this.value = value;
        }

        public Configuration getKey() {
            return key;
        }

        public String getValue() {
            return value;
        }
    }

    public static ConfigManager getInstance(Context context) {
        if (instance == null) {
            synchronized (ConfigManager.class) {
                if (instance == null) {
                    instance = new ConfigManager(context);
                }
            }
        }
        return instance;
    }

    private ConfigManager(Context context) {
        this.context = context.getApplicationContext();
        this.prefs = this.context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    // ---- configuration entries

    public String getValue(Configuration key) {
        return prefs.getString(key.name(), key.defaultValue);
    }

    public ConfigEntry getConfig(Configuration key) throws UseConfigSpecificMethod {
        return new ConfigEntry(key, getValue(key));
    }

    public ConfigEntry getConfigEntry(Configuration key) throws UseConfigSpecificMethod {
        return getConfig(key);
    }

    public String getStringConfig(Configuration key) {
        return getValue(key);
    }

    public boolean getBooleanConfig(Configuration key) {
        return Boolean.parseBoolean(getValue(key).trim());
    }

    public boolean isEnabled(Configuration key) {
        return getBooleanConfig(key);
    }

    public int getIntegerConfig(Configuration key) {
        return (int) getLongConfig(key);
    }

    public int getInt(Configuration key) {
        return getIntegerConfig(key);
    }

    public long getLongConfig(Configuration key) {
        try {
            return Long.parseLong(getValue(key).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public void setConfig(Configuration key, String value) throws UseConfigSpecificMethod {
        setValue(key, value);
    }

    public void setConfig(Configuration key, int value) {
        setValue(key, Integer.toString(value));
    }

    public void setValue(Configuration key, String value) {
        prefs.edit().putString(key.name(), value).apply();
    }

    // ---- licence data, as granted by the activation and subscription servers

    /** Stores a licence of the given type ending at expiry (ms); now is when it was granted. */
    public boolean setSubscription(String type, long expiry, long now, boolean notify) {
        int licenseType;
        try {
            licenseType = Integer.parseInt(type.trim());
        } catch (NumberFormatException e) {
            return false;
        }
        storeLicense(licenseType, expiry, now);
        return true;
    }

    /** Stores a licence of the given type for days days from now, or until expiry when that is later. */
    public void updateSubscription(int type, int days, long expiry, long now, boolean notify) {
        storeLicense(type, Math.max(expiry, now + days * 86400000L), now);
    }

    public void setSubscriptionPeriod(long from, long to) {
        storeLicense(getStoredType(), to, from);
    }

    private synchronized void storeLicense(int type, long expiry, long timestamp) {
        int previous = getSubscriptionType();
        boolean changed = previous != type || getSubscriptionExpiryTime() != expiry;
        prefs.edit().putInt(PREV_SUB_TYPE, previous).putInt(SUB_TYPE, type).putLong(SUB_EXPIRY, expiry)
                .putLong(SUB_TIMESTAMP, timestamp).putBoolean(SUB_CHANGED, changed || hasSubscriptionChanged())
                .apply();
    }

    private int getStoredType() {
        return prefs.getInt(SUB_TYPE, LICENSE_NONE);
    }

    /** The licence type now: what was stored, or expired once a stored licence has run out. */
    public int getSubscriptionType() {
        int type = getStoredType();
        if (type != LICENSE_NONE && type != LICENSE_FREE && getSubscriptionExpiryTime() < System.currentTimeMillis()) {
            return LICENSE_EXPIRED;
        }
        return type;
    }

    public int getPreviousSubscriptionType() {
        return prefs.getInt(PREV_SUB_TYPE, LICENSE_NONE);
    }

    public long getSubscriptionExpiryTime() {
        return prefs.getLong(SUB_EXPIRY, 0L);
    }

    public long getSubscriptionTimestamp() {
        return prefs.getLong(SUB_TIMESTAMP, 0L);
    }

    public boolean isTrialSubscription() {
        return getSubscriptionType() == LICENSE_TRIAL;
    }

    public boolean isFreeSubscription() {
        return getSubscriptionType() == LICENSE_FREE;
    }

    public boolean isFullVersion() {
        int type = getSubscriptionType();
        return type == LICENSE_PAID || type == LICENSE_PREMIUM;
    }

    public boolean isPurchaseEnabled() {
        return getBooleanConfig(Configuration.PAYMENT_ENABLED);
    }

    public boolean isUpgradeEnabled() {
        return getBooleanConfig(Configuration.UPTRADE_SUPPORTED);
    }

    public boolean isSubscriptionCheckEnabled() {
        return getLongConfig(Configuration.SUB_CHECKING_INTERVAL) > 0;
    }

    /** The server is asked again once a check interval has passed since the last check. */
    public boolean isServerCheckRequired() {
        return System.currentTimeMillis() - prefs.getLong(SUB_CHECKED, 0L) >= getLongConfig(Configuration.SUB_CHECKING_INTERVAL);
    }

    public void markSubscriptionChecked() {
        prefs.edit().putLong(SUB_CHECKED, System.currentTimeMillis()).apply();
    }

    public boolean hasSubscriptionChanged() {
        return prefs.getBoolean(SUB_CHANGED, false);
    }

    public void clearSubscriptionChange() {
        prefs.edit().putBoolean(SUB_CHANGED, false).apply();
    }

    /** The feature bits (MSSComponentConfig) of the current licence. */
    public long getFeatureFlags() {
        return getFeatureFlagsForLicense(getSubscriptionType());
    }

    /**
     * Features that need no activation are on for every licence; the rest come with a trial,
     * paid or free licence; no ads comes only with a paid one.
     */
    public long getFeatureFlagsForLicense(int licenseType) {
        long flags = BASE_FEATURES;
        switch (licenseType) {
            case LICENSE_PAID:
            case LICENSE_PREMIUM:
                flags |= NO_ADS_FEATURE;
                // fall through
            case LICENSE_TRIAL:
            case LICENSE_FREE:
            case 6:
                flags |= WS_FEATURE;
                break;
            default:
                break;
        }
        return flags;
    }

    /** The feature bits as they were at the last licence change. */
    public long getPersistedFeatureFlags() {
        return prefs.getLong(PERSISTED_FLAGS, getFeatureFlags());
    }

    public long getRetainedFeatureFlags() {
        return getPersistedFeatureFlags();
    }

    /** Called when the licence changed: the current feature bits become the persisted ones. */
    public void persistFeatureFlags() {
        prefs.edit().putLong(PERSISTED_FLAGS, getFeatureFlags()).apply();
    }

    // ---- the anti-theft settings and counters

    /** The anti-theft feature bits (WSFeatureConfig): all of them with a licence that has WS, none without. */
    private static final long WS_FEATURE_MASK = 0x7FFFFFFL;
    private static final String SEQUENCE_NUMBER = "seq_num";
    private static final String TEMP_FILE_ID = "temp_file_id";

    public long getSlotFeatureMask(int licenseType) {
        return (getFeatureFlagsForLicense(licenseType) & WS_FEATURE) != 0 ? WS_FEATURE_MASK : 0;
    }

    public long getFeatureMask() {
        return getSlotFeatureMask(getSubscriptionType());
    }

    public long getPersistedFeatureMask() {
        return (getPersistedFeatureFlags() & WS_FEATURE) != 0 ? WS_FEATURE_MASK : 0;
    }

    public long getAllowedFeatureMask() {
        return (getRetainedFeatureFlags() & WS_FEATURE) != 0 ? WS_FEATURE_MASK : 0;
    }

    /** Wrong PINs allowed on the lock screen and in text commands before the lockout. */
    public int getMaxPinAttempts() {
        return getIntegerConfig(Configuration.MAX_PIN_ATTEMPTS);
    }

    /** How long (ms) the lockout after too many wrong PINs lasts. */
    public long getLockDuration() {
        return getLongConfig(Configuration.PIN_LOCK_DURATION);
    }

    public boolean isEmailMugshotEnabled() {
        return getBooleanConfig(Configuration.EMAIL_MUGSHOT_ENABLED);
    }

    public boolean isSmsEnabled() {
        return getBooleanConfig(Configuration.SMS_ENABLED);
    }

    /** Whether commands that cannot reach the server go by text message instead. */
    public boolean isSmsFallbackEnabled() {
        return getBooleanConfig(Configuration.SMS_FALLBACK_ENABLED);
    }

    public boolean isSmsSendingAllowed() {
        return isSmsEnabled();
    }

    public boolean isAppLogEnabled() {
        return getBooleanConfig(Configuration.APP_LOG_ENABLED);
    }

    public String getAbVersion() {
        return getValue(Configuration.AB_VERSION);
    }

    /** The server's number for commands sent by text message. */
    public String getSettingValue() {
        return getValue(Configuration.SERVER_SMS_NUMBER);
    }

    /** The next request sequence number, 0 to 999. */
    public synchronized int getSequenceNumber() {
        int seq = (prefs.getInt(SEQUENCE_NUMBER, 0) + 1) % 1000;
        prefs.edit().putInt(SEQUENCE_NUMBER, seq).apply();
        return seq;
    }

    /** A new id for a temporary file. */
    public synchronized int getTempFileId() {
        int id = prefs.getInt(TEMP_FILE_ID, 0) + 1;
        prefs.edit().putInt(TEMP_FILE_ID, id).apply();
        return id;
    // ---- licence-derived masks and states
    }

    public boolean isFree() {
        return isFreeSubscription();
    }

    /** Whole days until the licence ends, rounded up; 0 once it has ended. */
    public int getRemainingDays(boolean fromNetworkTime) {
        long left = getSubscriptionExpiryTime() - System.currentTimeMillis();
        return left <= 0 ? 0 : (int) ((left + 86399999L) / 86400000L);
    }

    public long getStatusTimestamp() {
        return getSubscriptionTimestamp();
    }

    public boolean isEulaAccepted() {
        return StateManager.getInstance(context).isEulaAccepted();
    }

    /** The EULA_ACCEPTED value once the EULA is accepted, else "". */
    public String getEulaStatus() {
        return isEulaAccepted() ? getValue(Configuration.EULA_ACCEPTED) : "";
    }

    public String getCspApplicationId() {
        return getValue(Configuration.CSP_REPORTING_APP_ID);
    }

    // ---- product settings

    public boolean canSendSms() {
        return prefs.getBoolean("sendSms", false);
    }

    public boolean canSendSmsByUserOptions() {
        return prefs.getBoolean("sendSmsByUserOptions", false);
    }

    public String getAppId() {
        return prefs.getString("appId", "");
    }

    public int getAppInfoRetryCount() {
        return prefs.getInt("appInfoRetryCount", 0);
    }

    public String getBuildAffiliateId() {
        return prefs.getString("buildAffiliateId", "");
    }

    public String getBuildSkuId() {
        return prefs.getString("buildSkuId", "");
    }

    public long getEulaAcceptanceTime() {
        return prefs.getLong("eulaAcceptanceTime", 0L);
    }

    public String getForcedLocale() {
        return prefs.getString("forcedLocale", "");
    }

    public String getHelpUrl() {
        return prefs.getString("helpUrl", "");
    }

    public String getLanguageCode() {
        return prefs.getString("languageCode", "");
    }

    public String getLicenseName() {
        return prefs.getString("licenseName", "");
    }

    public String getLoggingConfigJson() {
        return prefs.getString("loggingConfigJson", "");
    }

    public int getMlsDisplayCount() {
        return prefs.getInt("mlsDisplayCount", 0);
    }

    public int getMlsFirstCount() {
        return prefs.getInt("mlsFirstCount", 0);
    }

    public int getMlsTriggerDiff() {
        return prefs.getInt("mlsTriggerDiff", 0);
    }

    public String getModelCode() {
        return prefs.getString("modelCode", "");
    }

    public String getOverrideAffiliateId() {
        return prefs.getString("overrideAffiliateId", "");
    }

    public String getOverrideSkuId() {
        return prefs.getString("overrideSkuId", "");
    }

    public int getRetryCount() {
        return prefs.getInt("retryCount", 0);
    }

    public String getSurveyLocaleMap() {
        return prefs.getString("surveyLocaleMap", "");
    }

    public String getSurveyUrl() {
        return prefs.getString("surveyUrl", "");
    }

    public boolean hasAffiliateOverride() {
        return prefs.getBoolean("affiliateOverride", false);
    }

    public boolean isActivationRequired() {
        return prefs.getBoolean("activationRequired", false);
    }

    public boolean isAutoVerifyEnabled() {
        return prefs.getBoolean("autoVerifyEnabled", false);
    }

    public boolean isBrowserCheckoutEnabled() {
        return prefs.getBoolean("browserCheckoutEnabled", false);
    }

    public boolean isCaptureCamera() {
        return prefs.getBoolean("captureCamera", false);
    }

    public boolean isCaptureCameraSupported() {
        return prefs.getBoolean("captureCameraSupported", false);
    }

    public boolean isCarrierBranding() {
        return prefs.getBoolean("carrierBranding", false);
    }

    public boolean isDataChargeWarningEnabled() {
        return prefs.getBoolean("dataChargeWarningEnabled", false);
    }

    public boolean isDeviceCharging() {
        return prefs.getBoolean("deviceCharging", false);
    }

    public boolean isDisplayPhoneNoAllowed() {
        return prefs.getBoolean("displayPhoneNoAllowed", false);
    }

    public boolean isFeatureLaunchDisabled() {
        return prefs.getBoolean("featureLaunchDisabled", false);
    }

    public boolean isFlex() {
        return prefs.getBoolean("flex", false);
    }

    public boolean isHelpEnabled() {
        return prefs.getBoolean("helpEnabled", false);
    }

    public boolean isIntelBrandingEnabled() {
        return prefs.getBoolean("intelBrandingEnabled", false);
    }

    public boolean isIotWearableInfo() {
        return prefs.getBoolean("iotWearableInfo", false);
    }

    public boolean isLocalCheck() {
        return prefs.getBoolean("localCheck", false);
    }

    public boolean isMLSEnabled() {
        return prefs.getBoolean("mLSEnabled", false);
    }

    public boolean isManagedConfiguration() {
        return prefs.getBoolean("managedConfiguration", false);
    }

    public boolean isMssbProduct() {
        return prefs.getBoolean("mssbProduct", false);
    }

    public boolean isMugshotUserControlled() {
        return prefs.getBoolean("mugshotUserControlled", false);
    }

    public boolean isOobeServerCallEnabled() {
        return prefs.getBoolean("oobeServerCallEnabled", false);
    }

    public boolean isPhoneNumberSendEnabled() {
        return prefs.getBoolean("phoneNumberSendEnabled", false);
    }

    public boolean isPhoneNumberSendingEnabled() {
        return prefs.getBoolean("phoneNumberSendingEnabled", false);
    }

    public boolean isPhoneVerificationEnabled() {
        return prefs.getBoolean("phoneVerificationEnabled", false);
    }

    public boolean isPinFeatureEnabled() {
        return prefs.getBoolean("pinFeatureEnabled", false);
    }

    public boolean isPreInstalled() {
        return prefs.getBoolean("preInstalled", false);
    }

    public boolean isPreinstall() {
        return prefs.getBoolean("preinstall", false);
    }

    public boolean isSilentActivation() {
        return prefs.getBoolean("silentActivation", false);
    }

    public boolean isSilentActivationDisabled() {
        return prefs.getBoolean("silentActivationDisabled", false);
    }

    public boolean isSilentActivationDone() {
        return prefs.getBoolean("silentActivationDone", false);
    }

    public boolean isSilentActivationEnabled() {
        return prefs.getBoolean("silentActivationEnabled", false);
    }

    public boolean isSimNotificationEnabled() {
        return prefs.getBoolean("simNotificationEnabled", false);
    }

    public boolean isSimPresent() {
        return prefs.getBoolean("simPresent", false);
    }

    public boolean isSubscriptionInfoHidden() {
        return prefs.getBoolean("subscriptionInfoHidden", false);
    }

    public boolean isSubscriptionUpgraded() {
        return prefs.getBoolean("subscriptionUpgraded", false);
    }

    public boolean isSummaryHidden() {
        return prefs.getBoolean("summaryHidden", false);
    }

    public boolean isTrackSimEnabled() {
        return prefs.getBoolean("trackSimEnabled", false);
    }

    public boolean isTutorialEnabled() {
        return prefs.getBoolean("tutorialEnabled", false);
    }

    public boolean isUpdateOnlyBuild() {
        return prefs.getBoolean("updateOnlyBuild", false);
    }

    public boolean isUpdateOnlyConfig() {
        return prefs.getBoolean("updateOnlyConfig", false);
    }

    public boolean isWhatsNewEnabled() {
        return prefs.getBoolean("whatsNewEnabled", false);
    }

    public boolean isWifiNetworkMonitored() {
        return prefs.getBoolean("wifiNetworkMonitored", false);
    }

    public void setPinHashMissing(boolean value) {
        prefs.edit().putBoolean("pinHashMissing", value).apply();
    }

    public boolean shouldForceMlsTour() {
        return prefs.getBoolean("forceMlsTour", false);
    }

    public boolean shouldRemindDeviceAdmin() {
        return prefs.getBoolean("remindDeviceAdmin", false);
    }

    public boolean shouldShowBuy() {
        return prefs.getBoolean("showBuy", false);
    }

    public boolean shouldShowDataChargeWarning() {
        return prefs.getBoolean("showDataChargeWarning", false);
    }

    public boolean shouldShowMlsQuickTour() {
        return prefs.getBoolean("showMlsQuickTour", false);
    }

    public boolean shouldShowMlsTour() {
        return prefs.getBoolean("showMlsTour", false);
    }

    public boolean shouldShowQuickTour() {
        return prefs.getBoolean("showQuickTour", false);
    }

    /** Find Device sets up uninstall protection through device admin. */
    public boolean isDeviceAdminMode() {
        return prefs.getBoolean("deviceAdminMode", true);
    }

    /** The build lets the device's location be tracked. */
    public boolean isTrackingAllowed() {
        return prefs.getBoolean("trackingAllowed", true);
    }

    public boolean isProvisionedBuild() {
        return prefs.getBoolean("provisionedBuild", false);
    }

    /** The build keeps the upsell (buy) notification from showing. */
    public boolean isUpsellSuppressed() {
        return prefs.getBoolean("upsellSuppressed", false);
    }

    /** The server's command sequence number the activation server gave. */
    public void setServerSeqNo(int seq) {
        prefs.edit().putInt("server_seq_num", seq).apply();
    }

    /** The client's request sequence number the activation server gave (getSequenceNumber counts on from it). */
    public synchronized void setClientSeqNo(int seq) {
        prefs.edit().putInt(SEQUENCE_NUMBER, seq).apply();
    }
}
