package com.zenrivio.android.wifi.impl.result;

/**
 * Authentication of a Wi-Fi network. Alerts carry the ordinal, so the order stays.
 */
public enum WifiAuthType {
    NONE, WEP, WPA_PSK, WPA2_PSK, WPA_EAP, IEEE8021X, OTHERS
}
