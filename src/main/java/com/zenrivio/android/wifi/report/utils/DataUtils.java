/*
 * Static helpers used while building Wi-Fi reports. They cover IP and MAC formatting, string
 * hashing, chunked debug logging and JSONObject writes that swallow JSONException. They also query
 * device state: Wi-Fi connectivity, battery level, location permissions, tablet detection, ARP
 * lookups and the report setting. The class keeps no state of its own, and each helper reads the
 * platform or WifiUtils when it is called.
 */
package com.zenrivio.android.wifi.report.utils;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Process;
import android.text.TextUtils;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.android.wifi.config.WifiSettings;
import com.zenrivio.android.wifi.impl.Utils.WifiUtils;
import com.zenrivio.android.wifi.impl.result.ArpSpoofingRisk;
import com.zenrivio.android.wifi.impl.result.OpenWifiRisk;
import com.zenrivio.android.wifi.impl.result.WepWifiRisk;
import com.zenrivio.android.wifi.impl.result.WifiAuthType;
import com.zenrivio.android.wifi.result.WifiRisk;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class DataUtils {
    private static String TAG = "DataUtils";
    /**
     * Callers receive ordinals, so None is 0, Phone is 1 and Tablet is 2; reordering the constants
     * changes reported values.
     */
    public enum DeviceType { None, Phone, Tablet };

    public static String ipToString(int ip) {
        return (ip & 0xFF) + "." + ((ip >>= 8) & 0xFF) + "." + ((ip >>= 8) & 0xFF)
                + "." + ((ip >>= 8) & 0xFF);
    }

    /**
     * Returns one brace-wrapped key:value fragment for open, WEP or ARP-spoofing risks, and an
     * empty string for any other type or null.
     */
    public static String describeRisk(WifiRisk risk) {
        String risks = "";
        if (risk instanceof OpenWifiRisk) {
            risks += "{" + "authentication type" + ":" + "null" + "}";
        }else if (risk instanceof WepWifiRisk) {
            risks += "{" + "authentication type" + ":" + WifiAuthType.WEP.name() + "}";
        } else if (risk instanceof ArpSpoofingRisk) {
            risks += "{" + "spoofing_mac" + ":" + ((ArpSpoofingRisk) risk).getMac() + "}";
        }
        return risks;
    }

    public static String nullToEmpty(String input) {
        return (input == null) ? "" : input;
    }

    /**
     * Hashes the first length characters, or the whole string when it is shorter. An empty or null
     * input is replaced by a fixed all-zero address first. For example, length 8 on
     * "aa:bb:cc:dd:ee:ff" hashes "aa:bb:cc".
     */
    public static String hashPrefix(String input, int length) {
        input = (TextUtils.isEmpty(input)) ? "00:00:00:00:00:00" : input;

        if (input.length() < length) {
            return hashSha1(input);
        }
        return hashSha1(input.substring(0, length));
    }

    /**
     * Returns the digest as lowercase hex from BigInteger, which drops leading zeros. Unlike
     * CryptoUtils.sha1Hex, the result can be shorter than twice the digest length.
     */
    public static String hashString(String input, String algname) {
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance(algname);
        } catch (NoSuchAlgorithmException e) {
        }
        md.update(input.getBytes());
        byte[] bytes = md.digest();
        String hashvalue = new BigInteger(1,  bytes).toString(16);
        return hashvalue;
    }

    /**
     * Logs tip, then the text in pieces of at most 4096 characters, and logs "null" for empty or
     * null input.
     */
    public static void logLong(String in, String tag, String tip) {
        final int MAX_LOG_LENGTH = 1024 * 4;
        String out = in;
        if (TextUtils.isEmpty(out)) {
            Log2.debug(tag, tip);
            Log2.debug(tag, "null");
            return;
        }
        int chunkCount = out.length() / MAX_LOG_LENGTH;     // integer division
        Log2.debug(tag, tip);
        // The loop runs chunkCount + 1 times, covering any remainder. For example, 9000 characters
        // give chunkCount 2 and pieces 0–4096, 4096–8192 and 8192–9000.
        for (int i = 0; i <= chunkCount; i++) {
            int max = MAX_LOG_LENGTH * i + MAX_LOG_LENGTH;
            if (max >= out.length()) {
                Log2.debug(tag, out.substring(MAX_LOG_LENGTH * i, out.length()));
            } else {
                Log2.debug(tag, out.substring(MAX_LOG_LENGTH * i, max));
            }
        }
    }

    public static void putJsonValue(JSONObject jo, String key, double value) {
        try {
            jo.put(key, value);
        } catch (JSONException e) {
            Log2.debug(TAG, "Put object:" + key + "/" + value + " to JSONObject failed.");
        }
    }

    public static void putJsonValue(JSONObject jo, String key, int value) {
        try {
            jo.put(key, value);
        } catch (JSONException e) {
            Log2.debug(TAG, "Put object:" + key + "/" + value + " to JSONObject failed.");
        }
    }

    public static void putJsonValue(JSONObject jo, String key, long value) {
        try {
            jo.put(key, value);
        } catch (JSONException e) {
            Log2.debug(TAG, "Put object:" + key + "/" + value + " to JSONObject failed.");
        }
    }

    /**
     * Null and empty strings are stored as "" so the key is always present in the object.
     */
    public static void putJsonValue(JSONObject jo, String key, String value) {
        // default value
        if (value == null || TextUtils.isEmpty(value)) {
            value = "";
        }

        try {
            jo.put(key, value);
        } catch (JSONException e) {
            Log2.debug(TAG, "Put object:" + key + "/" + value + " to JSONObject failed.");
        }
    }

    /**
     * Returns false for a null context, a missing service or any exception thrown while querying.
     */
    public static boolean isWifiConnected(Context context){

        if(context==null){
            return false;
        }
        try {
            ConnectivityManager connManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connManager == null) {
                return false;
            }
            return is_WIFI_connected(connManager);
        }catch (Exception e){

        }
        return false;
    }

    public static String hashSha1(String input) {
        return hashString(input, "SHA1");
    }

    public static String removeMatches(String input, String regex) {
        return (TextUtils.isEmpty(input)) ? "" : input.replaceAll(regex, "");
    }

    /**
     * Reports low when the status is unknown or any extra is missing. Charging or full is never
     * low; otherwise the level is low when it is under 30 percent of the scale, so level 25 of 100
     * is low.
     */
    public static boolean isBatteryLow(Context context) {
        boolean low = true;

        Intent intent = context.getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        if (status == BatteryManager.BATTERY_STATUS_CHARGING ||
                status == BatteryManager.BATTERY_STATUS_FULL) {
            low = false;
        } else if (status != -1 && level != -1 && scale != -1) {
            float batteryPct = level / (float) scale * 100;
            low = batteryPct < 30;
        }
        return low;
    }

    /**
     * Only the active network counts, and only when its type is Wi-Fi and its state is exactly
     * CONNECTED; a connecting Wi-Fi gives false.
     */
    private static boolean is_WIFI_connected(ConnectivityManager connManager) {
        NetworkInfo devNetInfo = connManager.getActiveNetworkInfo();
        int headType = ConnectivityManager.TYPE_WIFI;
        if (devNetInfo != null) {
            if (devNetInfo.getType() == headType) {
                NetworkInfo.State state = devNetInfo == null ? NetworkInfo.State.DISCONNECTED : devNetInfo
                        .getState();
                return state != null && state == NetworkInfo.State.CONNECTED;
            }
        }
        return false;
    }

    public static String hashMd5(String input) {
        return hashString(input, "MD5");
    }

    /**
     * Both fine and coarse location must be granted to this process; either one alone gives false.
     */
    public static boolean hasLocationPermission(Context context) {
        return context.checkPermission(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Process.myPid(),
                Process.myUid()) == PackageManager.PERMISSION_GRANTED
                && context.checkPermission(
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Process.myPid(),
                Process.myUid()) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns the ordinal, 2 for tablet or 1 for phone; None is never returned.
     */
    public static int getDeviceType(Context context) {
        return isTablet(context) ? DeviceType.Tablet.ordinal() : DeviceType.Phone.ordinal();
    }

    /**
     * Each ARP row is split on runs of spaces. When the first column equals the argument, the
     * fourth column is returned. An empty or unreadable table gives null.
     */
    public static String findWifiFieldByMac(String macAddress) {
        List<String> arpTable = WifiUtils.readArpTable();
        if (arpTable == null || arpTable.size() == 0) {
            return null;
        }
        for (String s : WifiUtils.readArpTable()) {
            String[] tmp = s.split("[ ]+");
            String ipAddress = tmp[0];
            String hardwareAddress = tmp[3];
            String device = tmp[5];
            if (ipAddress.equals(macAddress)) {
                return hardwareAddress;
            }
        }
        return null;
    }

    public static boolean isReportEnabled(Context context) {
        context = context.getApplicationContext();
        return WifiSettings.getInstance(context).isReportEnabled();
    }

    /**
     * Matches six hex pairs joined by ':' or '-', in either case; the separators may be mixed, so
     * "aa:bb-cc:dd:ee:ff" matches.
     */
    public static boolean isMacAddress(String mac) {
        Pattern p = Pattern.compile("^([0-9A-Fa-f]{2}[:-]){5}([0-9A-Fa-f]{2})$");
        return !TextUtils.isEmpty(mac) && p.matcher(mac).matches();
    }

    /**
     * A device without the telephony feature is always treated as large. With telephony, the
     * screen size decides.
     */
    private static final boolean isTablet(Context context) {
        boolean device_large = true;
        boolean isPhone = context.getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_TELEPHONY);
        if (isPhone) {
            Configuration configuration = context.getResources().getConfiguration();
            // From API 13 on, a smallest width of 600dp or more counts as large.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                device_large = configuration.smallestScreenWidthDp >= 600;
            } else {
                int screenLayout = configuration.screenLayout;
                screenLayout &= Configuration.SCREENLAYOUT_SIZE_MASK;
                // Older releases use the size bucket, where large, extra-large and any other
                // bucket count as large.
                switch (screenLayout) {
                    case Configuration.SCREENLAYOUT_SIZE_UNDEFINED:
                    case Configuration.SCREENLAYOUT_SIZE_SMALL:
                    case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                        device_large = false;
                        break;
                    default:
                        device_large = true;
                }
            }
        }
        return device_large;
    }
}
