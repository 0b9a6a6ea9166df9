/*
 * Preference keys. toString returns the stored key text rather than the constant name, so
 * KEY_DEVICE_ID prints as "deviceid".
 */
package com.zenrivio.csp.internal.constants;

public enum PreferenceKeyType {

    KEY_SDK_VERSION("SDKVersion"),
    KEY_DEVICE_ID("deviceid");

    String preferenceKey;
    PreferenceKeyType(String preferenceKey) {
        this.preferenceKey = preferenceKey;
    }
    @Override
    public String toString(){
        return preferenceKey;
    }

}
