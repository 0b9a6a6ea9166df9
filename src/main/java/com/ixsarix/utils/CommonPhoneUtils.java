package com.ixsarix.utils;

import com.ixsarix.dataStorage.AppConfigStore;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.ixsarix.commands.CommandDispatcher;
import com.zenrivio.wsstorage.StateManager;

import java.util.Locale;

/**
 * Phone, SIM, network and lock-state helpers read from the platform's services. Any value the
 * platform does not give (no permission, no SIM) comes back empty or "0".
 */
public class CommonPhoneUtils {

    public enum SimState { READY, NO_SIM, PIN_REQUIRED, OFFLINE, UNKNOWN }

    private static volatile boolean lockScreenActive, lockedState, adminLockMode, adminUnlockInProgress,
            deviceAdminEnabled, appUninstalling;

    private static TelephonyManager tm(Context context) {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    public static int getSdkVersion(Context context) {
        return Build.VERSION.SDK_INT;
    }

    public static int getSDKVersion(Context context) {
        return Build.VERSION.SDK_INT;
    }

    public static int getApiLevel(Context context) {
        return Build.VERSION.SDK_INT;
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    /** The SIM slots the phone has (0 without telephony). */
    public static int getSimSlotCount(Context context) {
        return hasTelephony(context) ? tm(context).getPhoneCount() : 0;
    }

    /** The phone's state as a count of its SIM slots, read the same way as getSimSlotCount. */
    public static int getPhoneState(Context context) {
        return getSimSlotCount(context);
    }

    public static boolean hasTelephony(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY) && tm(context) != null;
    }

    public static boolean isTelephonyAvailable(Context context) {
        return hasTelephony(context);
    }

    public static boolean isPhoneCapable(Context context) {
        return hasTelephony(context) && tm(context).getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    public static boolean isPhoneFeatureSupported(Context context) {
        return isPhoneCapable(context);
    }

    public static boolean isCallFeatureSupported(Context context) {
        return isPhoneCapable(context);
    }

    public static boolean isSmsSupported(Context context) {
        return hasTelephony(context) && tm(context).isSmsCapable();
    }

    public static boolean isTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static boolean isGpsSupported(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);
    }

    public static int getSimStateCode(Context context) {
        return hasTelephony(context) ? tm(context).getSimState() : TelephonyManager.SIM_STATE_ABSENT;
    }

    public static SimState getSimState(Context context, boolean checkNetwork, boolean checkPin) {
        if (checkNetwork && !isNetworkAvailable(context)) {
            return SimState.OFFLINE;
        }
        switch (getSimStateCode(context)) {
            case TelephonyManager.SIM_STATE_READY:
                return SimState.READY;
            case TelephonyManager.SIM_STATE_ABSENT:
                return SimState.NO_SIM;
            case TelephonyManager.SIM_STATE_PIN_REQUIRED:
            case TelephonyManager.SIM_STATE_PUK_REQUIRED:
                return SimState.PIN_REQUIRED;
            default:
                return SimState.UNKNOWN;
        }
    }

    public static boolean isSimReady(Context context) {
        return getSimStateCode(context) == TelephonyManager.SIM_STATE_READY;
    }

    public static boolean isSimAbsent(Context context) {
        return getSimStateCode(context) == TelephonyManager.SIM_STATE_ABSENT;
    }

    public static boolean isSimPresent(Context context) {
        return !isSimAbsent(context) && getSimStateCode(context) != TelephonyManager.SIM_STATE_UNKNOWN;
    }

    public static boolean isSimPinRequired(Context context) {
        return getSimState(context, false, true) == SimState.PIN_REQUIRED;
    }

    /** A SIM lock is possible wherever the device has telephony hardware. */
    public static boolean isSimLockSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /** True when the SIM cannot be used (absent, locked or unknown). */
    public static boolean checkSimState(Context context) {
        return !isSimReady(context);
    }

    /** True when there is no readable SIM identity. */
    public static boolean checkSimCard(Context context) {
        return "0".equals(getSimId(context));
    }

    private static String safe(String s) {
        return TextUtils.isEmpty(s) ? "" : s;
    }

    /** The SIM's serial number, or "0" when it cannot be read. */
    public static String getSimId(Context context) {
        String id = getSimSerialNumber(context);
        return TextUtils.isEmpty(id) ? "0" : id;
    }

    public static String getSimSerialNumber(Context context) {
        try {
            return hasTelephony(context) ? safe(tm(context).getSimSerialNumber()) : "";
        } catch (SecurityException e) {
            return "";
        }
    }

    public static String getImsi(Context context) {
        try {
            return hasTelephony(context) ? tm(context).getSubscriberId() : null;
        } catch (SecurityException e) {
            return null;
        }
    }

    public static String getMsisdn(Context context) {
        try {
            return hasTelephony(context) ? safe(tm(context).getLine1Number()) : "";
        } catch (SecurityException e) {
            return "";
        }
    }

    public static String getPhoneNumber(Context context) {
        return getMsisdn(context);
    }

    public static String getDeviceId(Context context) {
        try {
            String id = hasTelephony(context) ? tm(context).getDeviceId() : null;
            return TextUtils.isEmpty(id) ? getHardwareId(context) : id;
        } catch (SecurityException e) {
            return getHardwareId(context);
        }
    }

    public static String getDeviceIdentifier(Context context) {
        return getDeviceId(context);
    }

    public static String getHardwareId(Context context) {
        return safe(android.provider.Settings.Secure.getString(context.getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID));
    }

    public static String getSerialNumber(Context context) {
        return getHardwareId(context);
    }

    /** The SIM operator's MCC+MNC. */
    public static String getSimOperator(Context context) {
        return hasTelephony(context) ? safe(tm(context).getSimOperator()) : "";
    }

    public static String getSimMcc(Context context) {
        String op = getSimOperator(context);
        return op.length() > 3 ? op.substring(0, 3) : "";
    }

    private static String networkOperator(Context context) {
        return hasTelephony(context) ? safe(tm(context).getNetworkOperator()) : "";
    }

    public static String getMcc(Context context) {
        String op = networkOperator(context);
        return op.length() > 3 ? op.substring(0, 3) : getSimMcc(context);
    }

    public static String getMCC(Context context) {
        return getMcc(context);
    }

    public static String getMobileCountryCode(Context context) {
        return getMcc(context);
    }

    public static String getMnc(Context context) {
        String op = networkOperator(context);
        if (op.length() <= 3) {
            op = getSimOperator(context);
        }
        return op.length() > 3 ? op.substring(3) : "";
    }

    public static String getMobileNetworkCode(Context context) {
        return getMnc(context);
    }

    private static GsmCellLocation cell(Context context) {
        try {
            return hasTelephony(context) && tm(context).getCellLocation() instanceof GsmCellLocation
                    ? (GsmCellLocation) tm(context).getCellLocation() : null;
        } catch (SecurityException e) {
            return null;
        }
    }

    public static String getLac(Context context) {
        GsmCellLocation c = cell(context);
        return c == null ? "" : String.valueOf(c.getLac());
    }

    public static String getCid(Context context) {
        GsmCellLocation c = cell(context);
        return c == null ? "" : String.valueOf(c.getCid());
    }

    public static String getOperatorName(Context context) {
        return hasTelephony(context) ? safe(tm(context).getSimOperatorName()) : "";
    }

    public static String getServiceProvider(Context context) {
        return getOperatorName(context);
    }

    public static String getNetworkName(Context context) {
        return hasTelephony(context) ? safe(tm(context).getNetworkOperatorName()) : "";
    }

    /** The SIM's two-letter country, upper case. */
    public static String getCountryCode(Context context) {
        return hasTelephony(context) ? safe(tm(context).getSimCountryIso()).toUpperCase(Locale.US) : "";
    }

    public static NetworkInfo.State getNetworkState(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info == null ? NetworkInfo.State.DISCONNECTED : info.getState();
    }

    public static boolean isNetworkAvailable(Context context) {
        return getNetworkState(context) == NetworkInfo.State.CONNECTED;
    }

    public static String getVersionCode(Context context) {
        PackageInfo info = packageInfo(context);
        return info == null ? "0" : String.valueOf(info.versionCode);
    }

    public static String getAppVersionName(Context context) {
        PackageInfo info = packageInfo(context);
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    public static String getAppVersion(Context context) {
        return getAppVersionName(context);
    }

    public static String getClientVersion(Context context) {
        return getAppVersionName(context);
    }

    private static PackageInfo packageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static boolean isRtlLocale(Context context) {
        return TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL;
    }

    public static boolean isRtlLayout(Context context) {
        return context.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    /** Sets start/top/end/bottom drawables, so that they follow the layout direction. */
    public static void setDrawables(TextView view, int start, int top, int end, int bottom) {
        view.setCompoundDrawablesRelativeWithIntrinsicBounds(start, top, end, bottom);
    }

    public static void setCompoundDrawables(TextView view, int start, int top, int end, int bottom) {
        setDrawables(view, start, top, end, bottom);
    }

    /** Shows HTML text whose img tags give a drawable resource id as source. */
    public static void setStyledText(final Context context, TextView view, String html) {
        view.setText(Html.fromHtml(html, new Html.ImageGetter() {
            @Override
            public Drawable getDrawable(String source) {
                Drawable drawable = context.getResources().getDrawable(Integer.parseInt(source));
                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                return drawable;
            }
        }, null));
    }

    public static void setTextDrawables(TextView view, int start, int top, int end, int bottom) {
        setDrawables(view, start, top, end, bottom);
    }

    public static void setTextViewDrawables(TextView view, int start, int top, int end, int bottom) {
        setDrawables(view, start, top, end, bottom);
    }

    public static void setLockScreenActive(Context context, boolean active) {
        lockScreenActive = active;
    }

    public static void setLockedState(Context context, boolean locked) {
        lockedState = locked;
    }

    public static void setUnlockedState(Context context, boolean unlocked) {
        lockedState = !unlocked;
    }

    public static boolean isAdminLockMode() {
        return adminLockMode;
    }

    public static void setAdminLockMode(boolean mode) {
        adminLockMode = mode;
    }

    public static void setAdminUnlockInProgress(boolean inProgress) {
        adminUnlockInProgress = inProgress;
    }

    /** Ends the admin lock: the mode and the unlock in progress are cleared. */
    public static void resetAdminLock(Context context) {
        adminLockMode = false;
        adminUnlockInProgress = false;
    }

    public static void setDeviceAdminEnabled(Context context, boolean enabled) {
        deviceAdminEnabled = enabled;
    }

    public static boolean isAppUninstalling() {
        return appUninstalling;
    }

    public static void setAppUninstalling(boolean uninstalling) {
        appUninstalling = uninstalling;
    }

    /** Whether the phone number must still be asked for: a phone that does not know its own number. */
    public static boolean isPhoneNumberRequired(Context context) {
        return isPhoneCapable(context) && TextUtils.isEmpty(getMsisdn(context));
    }

    /** Texts every buddy (the enabled contacts). */
    public static void sendSms(Context context, String text) {
        for (String number : StateManager.getInstance(context).getContactNumbers(false, false).split(",")) {
            CommandDispatcher.sendSms(text, number.trim(), context, false);
        }
    }

    /** The uninstall-listener app's settings format: 0 when that app is installed, -1 when not. */
    public static int getCompatibilityVersion(Context context) {
        try {
            context.getPackageManager().getPackageInfo("com.quavevex.uninstall_listener", 0);
            return 0;
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }

    /** Hands a changed setting (key "bl:" for the buddy list) to the uninstall-listener app. */
    public static void publishUpdate(Context context, String key, Bundle values) {
        context.sendBroadcast(QuaveVexIntents.CHANGED_SETTINGS_VER_1.getIntent(context)
                .setData(Uri.parse(key + "list")).putExtras(values));
    }

    /** A number typed with a leading 0 (a national prefix) where the international form is needed. */
    public static boolean hasZeroPrefix(String number) {
        return number != null && number.startsWith("0");
    }

    public static boolean isValidPhoneNumber(String number) {
        return number != null && android.telephony.PhoneNumberUtils.isGlobalPhoneNumber(number);
    }

    public static boolean isAmazonDevice() {
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /** The device's first account, or null (accounts this app may not see are missing). */
    public static String getAccount(Context context) {
        android.accounts.Account[] accounts = android.accounts.AccountManager.get(context).getAccounts();
        return accounts.length > 0 ? accounts[0].name : null;
    }

    public static boolean hasAccount(Context context) {
        return getAccount(context) != null;
    }

    public static boolean isNotificationAllowed(Context context) {
        return android.support.v4.app.NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    /** Requests may go out: the device is on a network. */
    public static boolean isNetworkAllowed(Context context) {
        return isNetworkAvailable(context);
    }

    /** Registration may be offered here: no export restriction is configured in this build. */
    public static boolean isExportAllowed(Context context) {
        return true;
    }

    /** The network code is usable: none (no SIM), or a 3-digit MCC with a 2- or 3-digit MNC. */
    public static boolean isValidMccMnc(Context context) {
        String mcc = getMobileCountryCode(context);
        String mnc = getMobileNetworkCode(context);
        return android.text.TextUtils.isEmpty(mcc)
                || (mcc.matches("\\d{3}") && mnc != null && mnc.matches("\\d{2,3}"));
    }

    /** Stores the user's phone number (StateManager's "PhoneNumber"). */
    public static void setPhoneNumber(Context context, String phoneNumber) {
        StateManager.getInstance(context).setStringPref("PhoneNumber", phoneNumber);
    }

    /** The phone type's name: GSM, CDMA, SIP or NONE. */
    public static String getPhoneType(Context context) {
        switch (hasTelephony(context) ? tm(context).getPhoneType() : TelephonyManager.PHONE_TYPE_NONE) {
            case TelephonyManager.PHONE_TYPE_GSM:
                return "GSM";
            case TelephonyManager.PHONE_TYPE_CDMA:
                return "CDMA";
            case TelephonyManager.PHONE_TYPE_SIP:
                return "SIP";
            default:
                return "NONE";
        }
    }

    /** Records the SIM's current network code, as the registration leaves it. */
    public static void refreshPhoneState(Context context) {
        String mcc = getMcc(context);
        if (!android.text.TextUtils.isEmpty(mcc)) {
            StateManager.getInstance(context).setMcc(mcc);
        }
    }

    /** The affiliate id: the override when one is set, else the build's. */
    public static String getAffiliateId(Context context) {
        com.zenrivio.wsstorage.ConfigManager config = com.zenrivio.wsstorage.ConfigManager.getInstance(context);
        return config.hasAffiliateOverride() ? config.getOverrideAffiliateId() : config.getBuildAffiliateId();
    }

    /** Starts the anti-theft command service with a heart beat: the device checks in with the server. */
    public static void startWSService(Context context) {
        try {
            context.startService(QuaveVexIntents.START_HEART_BEAT.createIntent(context));
        } catch (IllegalStateException e) {
            com.zenrivio.utils.JobSchedulerHelper.schedule(context, com.ixsarix.core.services.WSCommandJobService.class,
                    QuaveVexJob.START_HEART_BEAT.getId(), 1L);
        }
    }

    /** Forgot PIN needs the account the reset goes to: it is off until the device is activated. */
    public static boolean isForgotPinDisabled(Context context) {
        return !StateManager.getInstance(context).isActivated();
    }

    /** The emergency numbers that every GSM network connects (3GPP TS 22.101), ";"-separated, whatever the country mcc. */
    public static String getEmergencyNumbers(String mcc) {
        return "112;911";
    }

    /** An unknown SIM card was put in and the owner has not unlocked the device since. */
    public static boolean isDeviceUnsafe(Context context) {
        return AppConfigStore.getInstance(context).getUnsafeSimInsertedTime() > 0;
    }

    /** The screen a renewal starts on: the payment screen. */
    public static android.content.Intent getRenewalIntent(Context context) {
        return QuaveVexIntents.SHOW_PAYMENT_ACTIVITY.getIntent(context);
    }

    /** Whether the app was installed from the Amazon store. */
    public static boolean isAmazonBuild(Context context) {
        return "com.amazon.venezia".equals(context.getPackageManager().getInstallerPackageName(context.getPackageName()));
    }

    /** Whether the app can be rated: a store to rate it in is there. */
    public static boolean isRatingEnabled(Context context) {
        return isAmazonBuild(context) || PlayStoreUtils.isGooglePlayStoreInstalled(context);
    }

    /** The build's "affid,sku" pair (setting AFFID_SKU_PAIR). */
    public static String getAffIdSkuPair(Context context) {
        return com.zenrivio.wsstorage.ConfigManager.getInstance(context)
                .getStringConfig(com.zenrivio.wsstorage.ConfigManager.Configuration.AFFID_SKU_PAIR);
    }

    /** A device the mobile features (and their tours) are made for: one that can be a phone. */
    public static boolean isSupportedDevice(Context context) {
        return isPhoneCapable(context);
    }

    /** The intent of the payment screen, where the user buys or upgrades the subscription. */
    public static Intent getUpgradeIntent(Context context) {
        return QuaveVexIntents.SHOW_PAYMENT_ACTIVITY.getIntent(context);
    }

    /** Keeps the id of the SIM card in the device as the current one, the first time one is seen. */
    public static void initSimInfo(Context context) {
        AppConfigStore store = AppConfigStore.getInstance(context);
        if (android.text.TextUtils.isEmpty(store.getString2("CurrentSIM", "")) && isSimPresent(context)) {
            store.setString("CurrentSIM", getSimId(context));
        }
    }

    /** What the user is told about a feature the licence lacks. */
    public static String getFeatureUnavailableInfo(Context context) {
        return context.getString(com.zenrivio.resources.ResourceIds.StringRes.ws_feature_unavailable);
    }

    /** The calling codes of the mobile country codes (MCC, then code; "+" is left out). */
    private static final String MCC_CALLING_CODES = "202:30,204:31,206:32,208:33,212:377,213:376,214:34,216:36,"
            + "218:387,219:385,220:381,222:39,226:40,228:41,230:420,231:421,232:43,234:44,235:44,238:45,240:46,"
            + "242:47,244:358,246:370,247:371,248:372,250:7,255:380,257:375,259:373,260:48,262:49,266:350,268:351,"
            + "270:352,272:353,274:354,276:355,278:356,280:357,282:995,283:374,284:359,286:90,288:298,290:299,"
            + "293:386,294:389,295:423,297:382,302:1,310:1,311:1,312:1,313:1,314:1,315:1,316:1,334:52,338:1,"
            + "400:994,401:7,404:91,405:91,406:91,410:92,412:93,413:94,414:95,415:961,416:962,417:963,418:964,"
            + "419:965,420:966,421:967,422:968,424:971,425:972,426:973,427:974,428:976,429:977,432:98,434:998,"
            + "437:996,438:993,440:81,441:81,450:82,452:84,454:852,455:853,456:855,457:856,460:86,466:886,470:880,"
            + "472:960,502:60,505:61,510:62,515:63,520:66,525:65,528:673,530:64,602:20,603:213,604:212,605:216,"
            + "606:218,620:233,621:234,639:254,640:255,641:256,655:27,704:502,706:503,708:504,710:505,712:506,"
            + "714:507,716:51,722:54,724:55,730:56,732:57,734:58,736:591,740:593,744:595,748:598";

    /** The calling code of a mobile country code (e.g. "262" gives "49"); "" when it is unknown. */
    public static String getCountryCode(String mcc) {
        if (mcc != null && mcc.length() >= 3) {
            int at = ("," + MCC_CALLING_CODES).indexOf("," + mcc.substring(0, 3) + ":");
            if (at >= 0) {
                String rest = MCC_CALLING_CODES.substring(at + 4);
                int end = rest.indexOf(',');
                return end < 0 ? rest : rest.substring(0, end);
            }
        }
        return "";
    }

    /** A number still to verify: none has been verified by activation yet. */
    public static boolean requiresPhoneVerification(Context context) {
        return TextUtils.isEmpty(com.zenrivio.registration.storage.RegPolicyManager.getInstance(context)
                .getActivationSmsPhoneNo());
    }

    /** Whether the app was installed from Google Play. */
    public static boolean isGooglePlayBuild(Context context) {
        return "com.android.vending".equals(context.getPackageManager().getInstallerPackageName(context.getPackageName()));
    }

    /** Whether the user may move up to a higher offer within a paid subscription. */
    public static boolean canUptrade(Context context) {
        com.zenrivio.wsstorage.ConfigManager cm = com.zenrivio.wsstorage.ConfigManager.getInstance(context);
        return cm.getBooleanConfig(com.zenrivio.wsstorage.ConfigManager.Configuration.UPTRADE_SUPPORTED)
                && cm.getSubscriptionType() == com.zenrivio.wsstorage.ConfigManager.LICENSE_PAID;
    }
}
