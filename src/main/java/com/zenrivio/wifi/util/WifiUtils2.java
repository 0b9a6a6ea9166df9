/*
 * Static helpers for the Wi-Fi feature. They build risk messages from string resources, normalize
 * and compare SSIDs, forget the current network, and store a per-SSID promo flag in
 * ProtectionConfig. Others check connectivity, location providers, installed packages and Play
 * Services. The methods share no state; each one reads system services or storage through the
 * context it is given.
 */
package com.zenrivio.wifi.util;

import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.android.wifi.result.WifiRisk;
import com.zenrivio.resources.ResourceIds;
import com.zenrivio.wifi.storage.ProtectionConfig;
import com.zenrivio.wsstorage.StateManager;

public class WifiUtils2 {
    private static final String logTag = WifiUtils2.class.getSimpleName();

    /**
     * Builds text meant for HTML rendering: the resource text, a spaced dash, the risk name, and
     * then an img tag whose src is the question-mark drawable's resource id written as a decimal
     * number. Whatever renders the text has to map that number back to the drawable.
     */
    public static String getRiskMessageWithIcon(final Context context, int riskTextRes, final WifiRisk.RiskType risk) {
        String riskName = getRiskName(context, risk);

        String riskText = context.getString(riskTextRes);

        String message = riskText + "  -  " + riskName;

        message += String.format(" <img src=\"%s\" align=\"middle\"/>", Integer.valueOf(ResourceIds.DrawableRes.ic_question_mark));
        return message;
    }

    /**
     * ARPSpoofing and NeighborSpoofing share one name. Any other type, or null, gives an empty
     * string.
     */
    public static String getRiskName(final Context context, final WifiRisk.RiskType risk) {
        String riskName = "";
        if (WifiRisk.RiskType.ARPSpoofing == risk || WifiRisk.RiskType.NeighborSpoofing == risk) {
            riskName = context.getResources().getString(ResourceIds.StringRes.wifi_risk_arp_spoofing);
        } else if (WifiRisk.RiskType.SSLSplit == risk) {
            riskName = context.getResources().getString(ResourceIds.StringRes.wifi_risk_ssl_split);
        } else if (WifiRisk.RiskType.SSLStrip == risk) {
            riskName = context.getResources().getString(ResourceIds.StringRes.wifi_risk_ssl_strip);
        } else if(WifiRisk.RiskType.Karma == risk){
            riskName = context.getResources().getString(ResourceIds.StringRes.wifi_risk_karma);
        }
        return riskName;
    }

    /**
     * Removes one leading and one trailing double quote, each independently, so a quoted "Home"
     * and Home" both give Home. A lone quote becomes empty, because the first delete leaves length
     * 0 and the second is then skipped. The end check reads the original string.
     */
    public static String stripQuotes(String ssid) {
        if(ssid == null) {
            return null;
        }

        StringBuilder sb = new StringBuilder().append(ssid);

        if (ssid.startsWith("\"")) {
            sb.deleteCharAt(0);
        }

        if (sb.length() > 0 && ssid.endsWith("\"")) {
            sb.deleteCharAt(sb.length() - 1);
        }

        return sb.toString();
    }

    /**
     * Disconnects, then disables and removes the network named by the connection info read before
     * the disconnect, and saves the configuration.
     */
    public static void forgetNetwork(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(
                Context.WIFI_SERVICE);
        // The connection info is read before disconnecting, so the id of the network that was
        // connected is captured.
        WifiInfo wi = wifiManager.getConnectionInfo();
        wifiManager.disconnect();
        if (null != wi) {
            int networkID = wi.getNetworkId();
            boolean disabled = wifiManager.disableNetwork(networkID);
            if(Log2.isLoggable(logTag, Log.DEBUG) ) {
                Log2.debug(logTag, "disableNetwork return = "+disabled);
            }
            boolean removeResult = wifiManager.removeNetwork(networkID);
            if(Log2.isLoggable(logTag, Log.DEBUG) ) {
                Log2.debug(logTag, "removeNetwork return = "+removeResult);
            }
            wifiManager.saveConfiguration();
        }
    }

    public static void saveClosePromoFlag(Context context, String wifiSsid, int flag) {
        // Null or empty SSIDs are ignored. The key is the prefix plus the unwrapped Base64 of the
        // SSID's bytes, so the raw SSID text never appears in the key; getClosePromoFlag builds
        // the same key.
        if (wifiSsid == null || TextUtils.isEmpty(wifiSsid)) return;
        ProtectionConfig.putInt(context, "CloseOpenWifiPromo:" + Base64.encodeToString(wifiSsid.getBytes(), Base64.NO_WRAP), Integer.valueOf(flag));
    }

    public static boolean isConnectedTo(Context context, String ssidOfPerfectWarning) {
        if (ssidOfPerfectWarning == null) {
            return false;
        }
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if (wifiInfo != null) {
            // Accepts three spellings: an exact match, the system SSID equal to the argument in
            // quotes, or the argument equal to the system SSID in quotes. Example: argument Cafe
            // against a system SSID of "Cafe" with quotes matches by the second test.
            return wifiInfo.getSSID().equals(ssidOfPerfectWarning) || wifiInfo.getSSID().equals("\"" + ssidOfPerfectWarning + "\"")
                    || ssidOfPerfectWarning.equals("\"" + wifiInfo.getSSID()+"\"");
        }
        return false;
    }

    public static boolean isWifiNetworkConnected(Context context) {
        if(context != null) {
            ConnectivityManager connMgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if(connMgr != null) {
                NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
                // Only the active network counts, so Wi-Fi that is up while another network is
                // active gives false.
                if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    NetworkInfo.State state = networkInfo.getState();
                    return state != null && state == NetworkInfo.State.CONNECTED;
                }
            }
        }
        return false;
    }

    /**
     * Any exception from the lookup, including a package that is not found, yields false.
     */
    public static boolean isPackageInstalled(final Context context,String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (Exception e) {

            return false;
        }
        return true;
    }

    public static int getClosePromoFlag(Context context, String ssid) {
        // Returns 0 for a null or empty SSID and for an SSID with no stored flag.
        if (ssid == null || TextUtils.isEmpty(ssid)) return 0;
        return ProtectionConfig.getInt(context, "CloseOpenWifiPromo:" + Base64.encodeToString(ssid.getBytes(), Base64.NO_WRAP), 0);
    }

    public static boolean isPlayServicesAvailable(Context context) {
        // When the banner is not to be shown, this returns false without checking Play Services. A
        // failure of the availability check also gives false.
        boolean shouldShowBanner = StateManager.getInstance(context).shouldShowTkBanner();
        if (shouldShowBanner){
            try {
                return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
            } catch (Exception ex){
                return false;
            }
        }
        return shouldShowBanner;
    }

    public static boolean isLocationEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // True if either the GPS provider or the network provider is enabled.
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }
}
