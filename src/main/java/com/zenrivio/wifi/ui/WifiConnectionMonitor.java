/*
 * Listens for WiFi risk reports and connection events and turns qualifying risks into queued alert
 * or promotion screens. start() must run first to register with the risk manager and the
 * "wifi.settings" storage. A risk report is screened against SavedListManager on a background
 * task, then handleThreatFound moves to the UI thread, where showThreatAlert builds a launch for
 * the risk type only if the device is still on that SSID, the type has no blocked entry and
 * lock-on-restart is off. The last-choice preference is shared state: rememberSameNetwork writes
 * it, while onConnect and onStorageChanged clear it to "".
 */
package com.zenrivio.wifi.ui;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.intel.messaging.utils.PromotionUtils;
import com.zenrivio.android.collect.TaskExecutor;
import com.zenrivio.android.collect.UiThread;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.android.settings.EditableStorage;
import com.zenrivio.android.settings.StorageManagerDelegate;
import com.zenrivio.android.wifi.credential.BasicCredentials;
import com.zenrivio.android.wifi.credential.Credentials;
import com.zenrivio.android.wifi.impl.result.BaseRisk;
import com.zenrivio.android.wifi.impl.result.WifiAuthType;
import com.zenrivio.android.wifi.result.WifiRisk;
import com.zenrivio.wifi.WiFiRiskManager;
import com.zenrivio.wifi.storage.ProtectionConfig;
import com.zenrivio.wifi.storage.WiFiStorageAgent;
import com.zenrivio.wifi.util.WifiChoices;
import com.zenrivio.wifi.util.WifiUtils2;
import com.zenrivio.wsstorage.StateManager;

/**
 * This class is used to monitor WiFi connection change and show WiFi connection alert to user
 */
public class WifiConnectionMonitor implements WiFiRiskManager.WiFiRiskListener, EditableStorage.ChangeListener {
    private static final String TAG = "WiFiConnectionMonitor";
    private final Context appContext;

    public WifiConnectionMonitor(Context context) {
        // Holds the application context rather than the Context passed in, since this listener
        // outlives any one screen.
        appContext = context.getApplicationContext();
    }

    /**
     * Does nothing for a null risk; the threat id is added only for BaseRisk instances. For
     * example, an SSLStrip BaseRisk yields detection_threat_type "SSLStrip" plus its id.
     */
    private void addRiskExtras(Bundle extras, WifiRisk wifiRisk) {
        if (wifiRisk != null) {
            extras.putString("detection_threat_type", wifiRisk.getRiskType().name());
            if (wifiRisk instanceof BaseRisk) {
                extras.putLong("detection_threat_id", ((BaseRisk)wifiRisk).getRiskId());
            }
        }
    }

    /**
     * Applies only to OpenWifi and WepWifi risks whose data is a WifiAuthType. It stores the enum
     * ordinal, so reordering WifiAuthType changes what readers of "authentication_type" get. A WEP
     * network gets the open-network alert, which tells WEP apart by this type. wifiRisk must not be
     * null.
     */
    private void addAuthTypeExtra(Bundle extras, WifiRisk wifiRisk, Object data) {
        if (isOpenNetworkRisk(wifiRisk)
                && data != null
                && data instanceof WifiAuthType) {
            final WifiAuthType type = (WifiAuthType)data;
            extras.putInt("authentication_type", type.ordinal());
            // Overwrites the type that addRiskExtras wrote, so a WepWifi risk is reported as
            // OpenWifi; callers must therefore call this after addRiskExtras.
            extras.putString("detection_threat_type", WifiRisk.RiskType.OpenWifi.name());
            if (Log2.isLoggable(TAG, Log.DEBUG)){
                Log2.debug(TAG, "auth type: " + type);
            }
        }
    }

    /**
     * The credentials carry the SSID in the user name and the BSSID in the password. With null
     * credentials both stay "", and risk must be non-null because run() reads its type.
     */
    private void handleThreatFound(final BasicCredentials credentials, final WifiRisk risk, final Object extra){
        UiThread.post(new Runnable() {
            @Override
            public void run() {
                String ssid = "";
                String bssid = "";
                if (credentials != null) {
                    ssid = credentials.getUserName();
                    bssid = credentials.getPassword();
                }

                // Checked when the runnable runs on the UI thread, so a report for a network the
                // device has already left is dropped.
                boolean isCurrent = WifiUtils2.isConnectedTo(appContext, ssid);
                // Blocked entries are keyed by SSID and risk type, so one type can be suppressed
                // for a network while others still alert.
                boolean isWhiteList = SavedListManager.getInstance(appContext).hasBlockedEntry(ssid, risk.getRiskType());
                boolean isLock = StateManager.getInstance(appContext).isLockOnRestart();
                if (Log2.isLoggable(TAG, Log.DEBUG)) {
                    Log2.debug(TAG, "[UI]onThreatFound: " + risk.toString()
                            + ", SSID: " + ssid
                            + ", BSSID: " + bssid
                            + ", isWhiteList: " + isWhiteList
                            + ", isCurrentNetwork: " + isCurrent
                            + ", isLocked: " + isLock
                            );
                }
                if (isCurrent && !isWhiteList && !isLock) {
                    showThreatAlert(risk, ssid, bssid, extra);
                }
            }
        });
    }

    /**
     * Mirrors showThreatAlert's branches but sends every handled type to MscPromotionWifiActivity
     * with launch id 0; showThreatAlert calls it only for open or WEP risks. On that path
     * showThreatAlert has already recorded the SSID, so the rememberSameNetwork call here returns
     * true and the outcome rests on isSameNetworkRemembered alone.
     */
    private void showPromotion(WifiRisk risk, String ssid, String bssid, Object extra) {
        WifiActivityLauncher.PendingLaunch pendingLaunch = null;
        if (isOpenNetworkRisk(risk)){
            if (rememberSameNetwork(ssid) && isSameNetworkRemembered()) {
                Log2.debug(TAG, "stay at the same network");
                return;
            }

            Log2.debug(TAG, "alert open wifi threat with promotion");
            pendingLaunch = new WifiActivityLauncher.PendingLaunch(0, ssid, bssid, MscPromotionWifiActivity.class);
            addRiskExtras(pendingLaunch.getExtras(), risk);
            addAuthTypeExtra(pendingLaunch.getExtras(), risk, extra);
        } else if (risk.getRiskType() == WifiRisk.RiskType.ARPSpoofing
                || risk.getRiskType() == WifiRisk.RiskType.NeighborSpoofing) {
            Log2.debug(TAG, "alert arp attack wifi threat with promotion");
            pendingLaunch = new WifiActivityLauncher.PendingLaunch(0, ssid, bssid, MscPromotionWifiActivity.class);
            addRiskExtras(pendingLaunch.getExtras(), risk);
        } else if (risk.getRiskType() == WifiRisk.RiskType.SSLStrip){
            Log2.debug(TAG, "alert ssl strip attack wifi threat with promotion");
            pendingLaunch = new WifiActivityLauncher.PendingLaunch(0, ssid, bssid, MscPromotionWifiActivity.class);
            addRiskExtras(pendingLaunch.getExtras(), risk);
        } else if (risk.getRiskType() == WifiRisk.RiskType.SSLSplit){
            Log2.debug(TAG, "alert ssl split attack wifi threat with promotion");
            pendingLaunch = new WifiActivityLauncher.PendingLaunch(0, ssid, bssid, MscPromotionWifiActivity.class);
            addRiskExtras(pendingLaunch.getExtras(), risk);
        } else if (risk.getRiskType() == WifiRisk.RiskType.SSLSplit){
            Log2.debug(TAG, "alert karma attack wifi threat with promotion");
            pendingLaunch = new WifiActivityLauncher.PendingLaunch(0, ssid, bssid, MscPromotionWifiActivity.class);
            addRiskExtras(pendingLaunch.getExtras(), risk);
        }

        // Risk types matched by no branch leave pendingLaunch null, so nothing is queued.
        if (pendingLaunch != null) {
            WifiActivityLauncher.getInstance(appContext).enqueue(pendingLaunch);
        }
    }

    /**
     * Checks whether the SSID is already recorded in the last-choice preference;
     * if it is not, records it together with the stay-connected marker.
     * @param ssid current ssid
     * @return true if the SSID was already recorded
     */
    private boolean rememberSameNetwork(String ssid) {
        // A null SSID never counts as remembered and writes nothing.
        boolean ret = false;
        if (ssid != null)
        {
            // check history
            ret = ProtectionConfig.getPreferences(appContext).getString(WifiChoices.lastChoice, "").contains(ssid);
            if (!ret)
            {
                // record this network
                ProtectionConfig.getPreferences(appContext)
                        .getEditor()
                        .putString(WifiChoices.lastChoice, WifiChoices.stayConnected+":"+ssid)
                        .commit();
            }
        }
        return ret;
    }

    /**
     * Check the current AP info if it is black listed
     * @param ssid: current AP ssid
     * @param bssid: current AP bssid
     * @return is or not black listed AP
     */
    private boolean isBlackListedAp(String ssid, String bssid) {
        if (Log2.isLoggable(TAG, Log.DEBUG)) {
            Log2.debug(TAG, "Check Black White List: " + ssid + ", " + bssid);
        }

        boolean isBlackList = false;
        // Both conditions must hold, and forgetNetwork drops the current network as a side effect.
        // On API level 26 and above this always returns false and nothing is forgotten.
        if (SavedListManager.getInstance(appContext).isAllowed(ssid, bssid) && Build.VERSION.SDK_INT < 26) {
            WifiUtils2.forgetNetwork(appContext);
            isBlackList = true;
            if (Log2.isLoggable(TAG, Log.DEBUG)) {
                Log2.debug(TAG, ssid + " is black listed AP");
            }
        }

        return isBlackList;
    }

    private void showThreatAlert(WifiRisk risk, String ssid, String bssid, Object extra) {
        WifiActivityLauncher.PendingLaunch pendingLaunch = null;
        if (isOpenNetworkRisk(risk)){
            if (rememberSameNetwork(ssid) && isSameNetworkRemembered()) {
                Log2.debug(TAG, "stay at the same network");
                return;
            }

            // The promotion is shown instead of the detection screen only when Play Services is
            // available, the cross-app feature is supported and the configured package is missing;
            // otherwise control falls through to OpenWiFiDetectionActivity.
            if (WifiUtils2.isPlayServicesAvailable(appContext)
                    && PromotionUtils.isCrossAppFeatureNameSupported(appContext)) {
                // Could show a promotion instead of connection notes if MSC not installed.
                final String msc = ProtectionConfig.getString(appContext, "msc_pkg", "com.zenrivio.safeconnect.android");

                if (!WifiUtils2.isPackageInstalled(appContext, msc)) {
                    if (Log2.isLoggable(TAG, Log.DEBUG)) {
                        Log2.debug(TAG, "Show open wifi promotion");
                    }
                    showPromotion(risk, ssid, bssid, extra);
                    return;
                }
            }

            if (Log2.isLoggable(TAG, Log.DEBUG)) {
                Log2.debug(TAG, "alert open wifi threat");
            }
            // Each risk type gets its own launch id, 1 through 5; SSLSplit and Karma reuse
            // SSLStripDetectionActivity and differ from SSLStrip only in that id.
            pendingLaunch = new WifiActivityLauncher.PendingLaunch(1, ssid, bssid, OpenWiFiDetectionActivity.class);
            addRiskExtras(pendingLaunch.getExtras(), risk);
            addAuthTypeExtra(pendingLaunch.getExtras(), risk, extra);
        } else if (risk.getRiskType() == WifiRisk.RiskType.ARPSpoofing
                   || risk.getRiskType() == WifiRisk.RiskType.NeighborSpoofing) {
            Log2.debug(TAG, "alert arp attack wifi threat");
            pendingLaunch = new WifiActivityLauncher.PendingLaunch(2, ssid, bssid, ARPDetectionActivity.class);
            addRiskExtras(pendingLaunch.getExtras(), risk);
        } else if (risk.getRiskType() == WifiRisk.RiskType.SSLStrip){
            Log2.debug(TAG, "alert ssl strip attack wifi threat");
            pendingLaunch = new WifiActivityLauncher.PendingLaunch(3, ssid, bssid, SSLStripDetectionActivity.class);
            addRiskExtras(pendingLaunch.getExtras(), risk);
        } else if (risk.getRiskType() == WifiRisk.RiskType.SSLSplit){
            Log2.debug(TAG, "alert ssl split attack wifi threat");
            pendingLaunch = new WifiActivityLauncher.PendingLaunch(4, ssid, bssid, SSLStripDetectionActivity.class);
            addRiskExtras(pendingLaunch.getExtras(), risk);
        } else if (risk.getRiskType() == WifiRisk.RiskType.Karma){
            Log2.debug(TAG, "alert karma attack wifi threat");
            pendingLaunch = new WifiActivityLauncher.PendingLaunch(5, ssid, bssid, SSLStripDetectionActivity.class);
            addRiskExtras(pendingLaunch.getExtras(), risk);
        }

        // An unmatched risk type leaves pendingLaunch null and shows nothing.
        if (pendingLaunch != null) {
            WifiActivityLauncher.getInstance(appContext).enqueue(pendingLaunch);
        }
    }

    /** An open or a WEP network: both get the open-network alert. */
    private static boolean isOpenNetworkRisk(WifiRisk risk) {
        // risk must not be null.
        return risk.getRiskType() == WifiRisk.RiskType.OpenWifi || risk.getRiskType() == WifiRisk.RiskType.WepWifi;
    }

    /**
     * Whether the last-choice preference contains the no-choice-yet marker
     */
    private boolean isSameNetworkRemembered() {
        // A missing preference reads as "", which contains the marker only if the marker itself is
        // empty.
        return ProtectionConfig.getPreferences(appContext).getString(WifiChoices.lastChoice, "").contains(WifiChoices.noChoiceYet);
    }

    /**
     * Registers this object for both settings changes and risk events. The cast assumes the
     * storage named "wifi.settings" is an EditableStorage and throws ClassCastException otherwise.
     */
    public void start() {
        ((EditableStorage) new StorageManagerDelegate(appContext).getStorage("wifi.settings")).addListener(this);
        WiFiRiskManager.getInstance(appContext).addListener(this);

        Log2.debug(TAG, "init");
    }

    @Override
    public void onStorageChanged(EditableStorage storage, String key) {
        if (Log2.isLoggable(TAG, Log.DEBUG)) {
            Log2.debug(TAG, "onStorageChanged storage: " + storage.getName() + ", key: " + key);
        }

        // clear user choice if WiFi protection off
        if ("WiFiprotection".equals(key)) {
            // The value is read back from shared storage with a default of false, so a missing
            // setting also clears the stored choice.
            boolean isEnabled = WiFiStorageAgent.getSharedStorage(appContext).getBoolean("WiFiprotection", false);
            if (!isEnabled) {
                ProtectionConfig.getPreferences(appContext).getEditor().putString(WifiChoices.lastChoice, "").commit();
            }
        }
    }

    @Override
    public void onConnect(final BasicCredentials credentials) {
        if (Log2.isLoggable(TAG, Log.DEBUG)) {
            Log2.debug(TAG, "onConnect: " + credentials);
        }

        // check black white list
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (credentials != null &&
                    !isBlackListedAp(credentials.getUserName(), credentials.getPassword()) &&
                    WifiRisk.RiskLevel.Low.equals(WiFiRiskManager.getInstance(appContext).getRiskLevel())) {
                    Log2.debug(TAG, "Safe network");
                    ProtectionConfig.getPreferences(appContext).getEditor().putString(WifiChoices.lastChoice, "").commit();
                }
            }
        });
    }

    @Override
    public void onRiskChanged(final Credentials credentials, final WifiRisk risk, final Object extra) {
        Log2.debug(TAG, "onRiskFound");
        // The blacklist check runs on the calling thread before any task is queued. Credentials
        // that are not BasicCredentials pass it but are then dropped inside run().
        if (!(credentials instanceof BasicCredentials)
                || !isBlackListedAp(((BasicCredentials) credentials).getUserName(), ((BasicCredentials) credentials).getPassword())) {
            TaskExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    if (credentials != null && risk != null) {
                        // Check credentials type
                        if (credentials instanceof BasicCredentials) {
                            final String ssid = ((BasicCredentials) credentials).getUserName();
                            final String bssid = ((BasicCredentials) credentials).getPassword();
                            // Below API 26 an allowed AP has already been stopped by
                            // isBlackListedAp; on API 26 and above this check is what stops it.
                            if (!SavedListManager.getInstance(appContext).isAllowed(ssid, bssid)){
                                handleThreatFound((BasicCredentials) credentials, risk, extra);
                            }
                        }
                    } else {
                        // A null credential or null risk is logged and dropped.
                        Log2.debug(TAG, "returned");
                    }
                }
            });
        }
    }

    @Override
    public void onConnectionLost() {
        Log2.debug(TAG, "onDisconnect");
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Called on a background task so that no launched alert is kept for a network that
                // is gone.
                WifiActivityLauncher.getInstance(appContext).releaseLaunched();
            }
        });
    }
}
