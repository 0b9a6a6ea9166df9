/*
 * Component registered under the name "ws" that sets up the app's protection features when the
 * component framework loads it. The constructor registers it for license changes. initialize loads
 * the stores and registers for network changes. It then starts location tracking, reminders and
 * notification monitors, restores a pending phone lock according to SIM state, reconciles the
 * branding id and starts GAID sync. Afterwards the network and license callbacks react to
 * connectivity and license updates, and reset stops tracking and saves WsConfig.
 */
package com.ixsarix.core;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.zenrivio.android.component.Component;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.android.network.NetworkManager;
import com.zenrivio.android.network.NetworkManagerDelegate;
import com.zenrivio.dynamicbranding.BrandingController;
import com.zenrivio.dynamicbranding.DynamicBrandingConfig;
import com.zenrivio.license.ComponentRegistrar;
import com.zenrivio.license.LicenseObserver;
import com.zenrivio.notificationtray.DefaultNotificationContent;
import com.zenrivio.notificationtray.NotificationTray;
import com.zenrivio.notificationtray.TrayNotification;
import com.zenrivio.config.PreferenceUtils;
import com.zenrivio.registration.storage.RegPolicyManager;
import com.zenrivio.resources.ResourceIds;
import com.zenrivio.safezone.SafeZoneUtils;
import com.zenrivio.share.manager.ShareManager;
import com.zenrivio.wsstorage.OemBrandingStore;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.StateManager;
import com.ixsarix.activation.ActivationManager;
import com.ixsarix.backup.BaseBackup;
import com.ixsarix.backup.reminder.BackupReminderListener;
import com.ixsarix.backup.reminder.BackupReminderManager;
import com.ixsarix.commands.CommandWrapper;
import com.ixsarix.core.services.GaidRetriever;
import com.ixsarix.core.services.SMSAndConnectionService;
import com.ixsarix.dataStorage.AppConfigStore;
import com.ixsarix.dataStorage.WSConfigManager;
import com.ixsarix.dataStorage.WSFeatureConfig;
import com.ixsarix.managers.PhotoUploader;
import com.ixsarix.notification.BatteryNotification;
import com.ixsarix.notification.IgnoreOptimizationReminder;
import com.ixsarix.notification.KindleNotification;
import com.ixsarix.notification.LocationNotification;
import com.ixsarix.notification.MissingPermissionReminder;
import com.ixsarix.notification.NotificationStateUpdater;
import com.ixsarix.notification.OneClickDownloadReminder;
import com.ixsarix.notification.ProtectionNotification;
import com.ixsarix.notification.RegisterReminderNotifier;
import com.ixsarix.notification.ScreenLockNotification;
import com.ixsarix.notification.SecurityQuestionReminder;
import com.ixsarix.notification.SimNotification;
import com.ixsarix.notification.SmsNotification;
import com.ixsarix.notification.StorageNotification;
import com.ixsarix.notification.UpdateReminder;
import com.ixsarix.notification.UpsellNotification;
import com.ixsarix.notification.upsellNotificationHelper.UpsellNotificationManager;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.DeviceInfo;
import com.ixsarix.utils.LocationTracker;
import com.ixsarix.utils.StringFormatter;
import com.ixsarix.utils.UserSmsSyncManager;
import com.ixsarix.utils.QuaveVexIntents;

public class WSComponent implements Component, NetworkManager.NetworkObserver, LicenseObserver {
    private final Context appContext;
    private AppConfigStore storage;

    /**
     * The attribute set is ignored; the new object is registered with ComponentRegistrar as a
     * LicenseObserver.
     */
    public WSComponent(Context context, AttributeSet attributeSet) {
        Log2.debug("WSComponent", "WSComponent");
        this.appContext = context.getApplicationContext();
        new ComponentRegistrar(this.appContext).register(this);
    }

    private void runBackup() {
        BaseBackup.refreshBackupFlag(this.appContext);
    }

    /**
     * The register-now notification needs silent activation off, the app neither activated nor
     * registering, and a SIM present that matches. The notification count must also be positive
     * and SHOW_NOT_ACTIVATED_NOTIFICATION_REQUEST true.
     */
    private void checkRegisterNotification(Context context) {
        AppConfigStore aCS = AppConfigStore.getInstance(context);
        ConfigManager configManager = ConfigManager.getInstance(context);
        Log2.debug("WSComponent", "checkNotificationforRegNow");
        if (configManager.isSilentActivationEnabled()) {
            Log2.debug("WSComponent", "checkNotificationforRegNow: Not showing notification on isSilentActivationEnabled");
            return;
        }
        boolean isSinNotMatch = aCS.isSimNotMatch();
        if (!aCS.isActivated() &&
                !aCS.isRegistrationInProgress() &&
                CommonPhoneUtils.isSimPresent(context) &&
                !isSinNotMatch &&
                configManager.getIntegerConfig(ConfigManager.Configuration.SHOW_NOT_ACTIVATED_NOTIFICATION_COUNT) > 0 &&
                configManager.getBooleanConfig(ConfigManager.Configuration.SHOW_NOT_ACTIVATED_NOTIFICATION_REQUEST)) {
            String text = StringFormatter.format(context.getString(ResourceIds.StringRes.ws_protect_using_ws), new String[]{aCS.getApplicationName()});
            String title = StringFormatter.format(context.getString(ResourceIds.StringRes.ws_register_now), new String[]{aCS.getApplicationName()});
            TrayNotification notification = new TrayNotification();
            notification.messageId = context.getResources().getInteger(ResourceIds.IntegerRes.ws_ntf_register_now_id);
            notification.priority = context.getResources().getInteger(ResourceIds.IntegerRes.ws_ntf_register_now_prior);
            notification.flags = 5;
            notification.tickerText = text;
            notification.contentView = new DefaultNotificationContent(ResourceIds.DrawableRes.ws_trial_free, title, text);
            notification.contentIntent = PendingIntent.getActivity(context, 0, QuaveVexIntents.ACTIVATE_PHONE.getIntent(context), PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationTray.getInstance(context).show(notification);
            // Clearing boot_received stops onNetworkAvailable from running the register reminder
            // check after this notification.
            aCS.setBooleanPref("boot_received", false);
            Log2.debug("WSComponent", "Show notified for need activation");
            try {
                // Turning off the request flag keeps the notification from repeating on the next
                // initialize; if this write throws, the failure is only logged.
                configManager.setConfig(ConfigManager.Configuration.SHOW_NOT_ACTIVATED_NOTIFICATION_REQUEST, "false");
            } catch (Exception e) {
                Log2.debug("WSComponent", "Exception thrown in setSubscriptionInformation");
            }
        }
    }

    /**
     * Compares the model name with "Kindle Fire", ignoring case.
     */
    private boolean isKindleFire() {
        String deviceName = DeviceInfo.getModelName();
        ConfigManager.getInstance(this.appContext);
        return deviceName.equalsIgnoreCase("Kindle Fire");
    }

    /**
     * A lock is needed only when SIM locking is supported and the program is not already locked.
     */
    private boolean isLockRequired() {
        return CommonPhoneUtils.isSimLockSupported() && !AppConfigStore.getInstance(this.appContext).isProgramLocked();
    }

    @Override
    public String getName() {
        return "ws";
    }

    @Override
    public void initialize() {
        Log2.debug("WSComponent", " initialize WSComponent");
        // storage is first assigned here, so it stays null until initialize runs.
        this.storage = AppConfigStore.getInstance(this.appContext);
        new NetworkManagerDelegate(this.appContext).registerObserver(NetworkManager.Constraint.Any, this);
        WSConfigManager.getInstance(this.appContext);
        UserSmsSyncManager.getInstance(this.appContext);
        CommonPhoneUtils.initSimInfo(this.appContext);
        if (this.storage.isTrackingEnabled() &&
                WSFeatureConfig.ETrack_Location.isEnabled(this.appContext)) {
            LocationTracker.startTracking(this.appContext);
        }
        CommandWrapper.resendStoredLocateCommand(this.appContext);
        Log2.debug("WSComponent", "initialize set bg flag false first when app is created");
        RegPolicyManager.getInstance(this.appContext).setBackgroundFlag(false);
        // When language and branding are forced, an empty stored header MSISDN is filled from the
        // phone and saved.
        if (true == ConfigManager.getInstance(this.appContext).getBooleanConfig(ConfigManager.Configuration.FORCE_LANG_AND_BRANDING)) {
            StateManager stateManager = StateManager.getInstance(this.appContext);
            String lMSIDN = stateManager.getHeaderEnrMsisdn();
            Log2.debug("WSComponent", " populate default values lMSIDN : " + lMSIDN);
            if (true == TextUtils.isEmpty(lMSIDN)) {
                lMSIDN = CommonPhoneUtils.getMsisdn(this.appContext);
                stateManager.setHeaderEnrMsisdn(lMSIDN);
            }
        }
        CommonPhoneUtils.refreshPhoneState(this.appContext);
        if (PreferenceUtils.getBoolean(this.appContext, "user_registered") &&
                ConfigManager.getInstance(this.appContext).getBooleanConfig(ConfigManager.Configuration.ENABLE_UPTRADE_IN_ACTIVE_SUBSCRIPTION) &&
                !ConfigManager.getInstance(this.appContext).isSubscriptionUpgraded()) {
            UpsellNotificationManager.getInstance(this.appContext).scheduleFirstUpsellNotification();
        }
        ProtectionNotification.start(this.appContext);
        ScreenLockNotification.start(this.appContext);
        BatteryNotification.start(this.appContext);
        String nameMANUFACTURER = Build.MANUFACTURER;
        ConfigManager.getInstance(this.appContext);
        // Skipped only on Amazon devices other than Kindle Fire: a non-Amazon device or an Amazon
        // "Kindle Fire" both start it.
        if (!nameMANUFACTURER.equals("Amazon") || isKindleFire()) {
            KindleNotification.start(this.appContext);
        }
        if (ConfigManager.getInstance(this.appContext).isSimNotificationEnabled() || WSFeatureConfig.ETrack_SIM.isEnabled(this.appContext)) {
            SimNotification.start(this.appContext);
        }
        StorageNotification.start(this.appContext);
        LocationNotification.start(this.appContext);
        SmsNotification.start(this.appContext);
        NotificationStateUpdater.start(this.appContext);
        UpdateReminder.checkAndShow(this.appContext);
        SecurityQuestionReminder.checkAndShow(this.appContext);
        MissingPermissionReminder.start(this.appContext);
        UpsellNotification.checkAndShow(this.appContext);
        OneClickDownloadReminder.start(this.appContext);
        IgnoreOptimizationReminder.start(this.appContext);
        runBackup();
        // Runs after the reminders and the backup flag refresh, and reads the activation state as
        // it stands at that point.
        checkRegisterNotification(this.appContext);
        int simState = CommonPhoneUtils.getSimStateCode(this.appContext);
        Log2.debug("WSComponent", "simState = " + simState);
        // Treat the SIM as PIN-locked (state 2) when a lock is required and the SIM asks for a PIN
        if (simState == 0 || simState == 1) {
            if (isLockRequired() && CommonPhoneUtils.isSimPinRequired(this.appContext)) {
                simState = 2;
            }
        }
        // Outside the PIN state, a pending lock is dropped when the SIM is OFFLINE and otherwise
        // applied with lockPhone.
        if (simState != 2) {
            Log2.debug("WSComponent", "locking phone on component load");
            if (this.storage.isLockPending()) {
                if (CommonPhoneUtils.getSimState(this.appContext, false, false) == CommonPhoneUtils.SimState.OFFLINE) {
                    this.storage.setLockState(false, false);
                } else {
                    CommandWrapper.lockPhone(this.appContext, true);
                }
            }
        } else {
            Log2.debug("WSComponent", "Sim state pin required and thus we are not locking in already lock case");
            // In the PIN state the lock is skipped and "already locked" is written to the sim.file
            // preferences with a synchronous commit.
            SharedPreferences.Editor editor = this.appContext.getSharedPreferences("sim.file", Context.MODE_PRIVATE).edit();
            editor.putBoolean("already locked", true);
            editor.commit();
        }
        BrandingController mBrandingController = new DynamicBrandingConfig(this.appContext);
        String storedBrandingId = OemBrandingStore.getOemBrandingId(this.appContext);
        String configBrandingId = mBrandingController.getBrandingId();
        // The stored OEM id wins. Config "" with stored "b" sets "b", config "a" with stored "b"
        // sets "b", and config "a" with stored "" stays "a".
        if (TextUtils.isEmpty(configBrandingId) || (!TextUtils.isEmpty(storedBrandingId) && !storedBrandingId.equals(configBrandingId))) {
            mBrandingController.setBrandingId(OemBrandingStore.getOemBrandingId(this.appContext));
        }
        // The reminder manager is reset first, then given a fresh BackupReminderListener.
        BackupReminderManager.getInstance(this.appContext).reset();
        BackupReminderManager.getInstance(this.appContext).setListener(new BackupReminderListener(this.appContext));
        new GaidRetriever(this.appContext).sync();
    }

    @Override
    public void onLicenseChanged() {
        // The threshold comes from WsConfig's device_found_share_threshold, with 1 as the default.
        ShareManager.getInstance(this.appContext).setThreshold("device_found_share", WsConfig.getInt(this.appContext, "device_found_share_threshold", 1));
    }

    @Override
    public void onLowMemory() {
    }

    @Override
    public void onNetworkAvailable() {
        boolean activationRequired;
        if (!ActivationManager.isReady(this.appContext)) {
            activationRequired = true;
        } else {
            activationRequired = false;
        }
        // registerReceiver with a null receiver only returns the current sticky battery intent, or
        // null if there is none.
        Intent batteryIntent = this.appContext.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // Battery status 2 means the device is charging
        if (batteryIntent != null && 2 == batteryIntent.getIntExtra("status", -1)) {
            SafeZoneUtils.trySend(this.appContext);
        }
        // Pending photos are uploaded only when activation is ready, the app is activated and the
        // EMugshot feature is on.
        if (!activationRequired && AppConfigStore.getInstance(this.appContext).isActivated() && WSFeatureConfig.EMugshot.isEnabled(this.appContext)) {
            Log2.debug("WSComponent", "Upload pending snapshot if any");
            PhotoUploader.uploadPending(this.appContext);
        }
        if (!activationRequired) {
            // Connectivity handling is handed to SMSAndConnectionService; when not activated and
            // boot_received is set, the register reminder check also runs.
            this.appContext.startService(QuaveVexIntents.CONNECTIVITY_CHANGE.getIntent(this.appContext).setClass(this.appContext, SMSAndConnectionService.class));
            if (!AppConfigStore.getInstance(this.appContext).isActivated() && AppConfigStore.getInstance(this.appContext).getBooleanPref("boot_received", false)) {
                RegisterReminderNotifier.isRegisterReminderDue(this.appContext.getApplicationContext());
            }
        }
    }

    @Override
    public void onNetworkLost() {
    }

    @Override
    public void reset() {
        // Stops location tracking and persists WsConfig.
        LocationTracker.stopTracking(this.appContext);
        WsConfig.save(this.appContext);
    }
}
