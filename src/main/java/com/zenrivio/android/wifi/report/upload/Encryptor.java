/*
 * Encrypts plaintext with a key; DataSender uses it for its token header.
 */
package com.zenrivio.android.wifi.report.upload;

public interface Encryptor {
	String encrypt(String password, String plaintext);
}
