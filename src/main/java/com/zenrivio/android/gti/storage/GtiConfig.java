package com.zenrivio.android.gti.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.provider.Settings;

/**
 * The URL-rating settings, kept in the "gti.storage" preferences (the storage {@link GtiStorage}):
 * the rating server and its credentials, the block and details pages, the ids sent with each
 * request and the statistics interval. Each value can be set in that storage.
 */
public final class GtiConfig {
    public static final String STORAGE_NAME = "gti.storage";
    public static final String KEY_URL = "url";
    public static final String KEY_ID = "id";
    public static final String KEY_PASSWORD = "password";
    public static final String KEY_BLOCK_URL = "block_url";
    public static final String KEY_DETAILS_URL = "details_url";
    public static final String KEY_BLOCK_KEY = "block_key";
    public static final String KEY_BLOCK_PARAMETER = "block_parameter";
    private static final String KEY_LOOKUP_TIME = "lookup_time";

    private static GtiConfig instance;
    private final Context context;

    private GtiConfig(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized GtiConfig getInstance(Context context) {
        if (instance == null) {
            instance = new GtiConfig(context);
        }
        return instance;
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(STORAGE_NAME, Context.MODE_PRIVATE);
    }

    private String get(String key, String def) {
        return prefs().getString(key, def);
    }

    /** The rating server: a setting, by default a server on this machine. */
    public String getUrl() {
        return get(KEY_URL, "http://127.0.0.1:8181/gti");
    }

    public String getHost() {
        try {
            return new java.net.URL(getUrl()).getHost();
        } catch (java.net.MalformedURLException e) {
            return "";
        }
    }

    public String getId() {
        return get(KEY_ID, "");
    }

    public String getPassword() {
        return get(KEY_PASSWORD, "");
    }

    public String getContentType() {
        return get("content_type", "application/json");
    }

    public int getConnectTimeout() {
        return prefs().getInt("connect_timeout", 15000);
    }

    public int getReadTimeout() {
        return prefs().getInt("read_timeout", 15000);
    }

    public String getBlockUrl() {
        return get(KEY_BLOCK_URL, "http://127.0.0.1:8181/block");
    }

    public String getDetailsUrl() {
        return get(KEY_DETAILS_URL, "http://127.0.0.1:8181/details");
    }

    /** AES key of the block-page parameters (16 characters). */
    public String getBlockPageKey() {
        return get(KEY_BLOCK_KEY, "");
    }

    /** AES IV of the block-page parameters (16 characters). */
    public String getBlockPageParameter() {
        return get(KEY_BLOCK_PARAMETER, "");
    }

    public String getAffId() {
        return get("affid", "0");
    }

    public String getAppVersion() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public String getSdkVersion() {
        return get("sdk_version", "1.0");
    }

    public String getPrn() {
        return get("prn", context.getPackageName());
    }

    public String getDeviceId() {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public String getCid() {
        return get("cid", "");
    }

    public float getPev() {
        return prefs().getFloat("pev", 1.0f);
    }

    /** Hours between two statistics reports. */
    public long getReportInterval() {
        return prefs().getLong("report_interval", 24L);
    }

    public void recordLookupTime(long average) {
        prefs().edit().putLong(KEY_LOOKUP_TIME, average).apply();
    }

    public long getAverageLookupTime() {
        return prefs().getLong(KEY_LOOKUP_TIME, 0L);
    }
}
