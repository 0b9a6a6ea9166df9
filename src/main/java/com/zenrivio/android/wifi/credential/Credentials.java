package com.zenrivio.android.wifi.credential;

/**
 * The definition of credentials used to log in to a device.
 */
public interface Credentials {

    /**
     * Gets the credentials as encoded value. This should be what is used to access the device.
     *
     * @return An encoded string.
     */
    String encode();

}
