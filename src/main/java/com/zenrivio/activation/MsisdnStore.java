package com.zenrivio.activation;

import android.content.Context;

import com.zenrivio.registration.storage.RegPolicyManager;

/**
 * The full phone number (MSISDN, with "+" and the country code) the user gave on the activation
 * screen; the activation request sends it.
 */
final class MsisdnStore {
    private static MsisdnStore instance;

    private final RegPolicyManager storage;

    private MsisdnStore(Context context) {
        storage = RegPolicyManager.getInstance(context);
    }

    static synchronized MsisdnStore getInstance(Context context) {
        if (instance == null) {
            instance = new MsisdnStore(context.getApplicationContext());
        }
        return instance;
    }

    void setMsisdn(String msisdn) {
        storage.setStringPref("Msisdn", msisdn);
    }

    String getMsisdn() {
        return storage.getStringPref("Msisdn", "");
    }
}
