package com.zenrivio.activation.mus.account;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenrivio.wsstorage.StateManager;

import java.security.MessageDigest;

/**
 * The account-linking (MUS) state of this device: the handles the endpoint-detail call gives, and
 * whether the endpoint-detail and register-device calls went through.
 */
public final class AccountStorage {
    private static AccountStorage instance;
    private final Context context;
    private final SharedPreferences prefs;

    private AccountStorage(Context context) {
        this.context = context.getApplicationContext();
        prefs = this.context.getSharedPreferences("mus_account", Context.MODE_PRIVATE);
    }

    public static synchronized AccountStorage getInstance(Context context) {
        if (instance == null) {
            instance = new AccountStorage(context);
        }
        return instance;
    }

    /** The account the activation server gave this device (its MY_ACCOUNT_ID). */
    public String getAccountId() {
        return StateManager.getInstance(context).getEbizAccountId();
    }

    /** The account id as a lowercase hex SHA-256 digest. */
    public String getHashedAccountId() {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(getAccountId().getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            return "";
        }
    }

    public String getAlEndpointHandle() {
        return prefs.getString("al_endpoint_handle", "");
    }

    public void setAlEndpointHandle(String handle) {
        prefs.edit().putString("al_endpoint_handle", handle).apply();
    }

    public String getAlSubscriberHandle() {
        return prefs.getString("al_subscriber_handle", "");
    }

    public void setAlSubscriberHandle(String handle) {
        prefs.edit().putString("al_subscriber_handle", handle).apply();
    }

    public String getMcAccountHandle() {
        return prefs.getString("mc_account_handle", "");
    }

    public void setMcAccountHandle(String handle) {
        prefs.edit().putString("mc_account_handle", handle).apply();
    }

    public String getMcSubscriptionHandle() {
        return prefs.getString("mc_subscription_handle", "");
    }

    public void setMcSubscriptionHandle(String handle) {
        prefs.edit().putString("mc_subscription_handle", handle).apply();
    }

    public boolean isEndpointDetailSent() {
        return prefs.getBoolean("endpoint_detail_sent", false);
    }

    public void markEndpointDetail() {
        prefs.edit().putBoolean("endpoint_detail_sent", true).apply();
    }

    public boolean isRegisterDeviceSent() {
        return prefs.getBoolean("register_device_sent", false);
    }

    public void markRegisterDevice() {
        prefs.edit().putBoolean("register_device_sent", true).apply();
    }
}
