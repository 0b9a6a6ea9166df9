/*
 * Decides whether a calling app is authorized by comparing hashes of its signing certificates
 * against an expected hash carried in an encrypted key. isUidAuthorized resolves a uid to its
 * packages and stops at the first one that isPackageAuthorized accepts.
 */
package com.zenrivio.oobe;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;
import android.util.Log;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.utils.JniSafeCalls;

import java.util.Arrays;

public class OobeAuthenticator {

	public static boolean isUidAuthorized(Context context, int uid, String authKey) {

		boolean verified = false;
		PackageManager pm = context.getPackageManager();

		// A shared uid can map to several packages. A null result, such as for an unknown uid,
		// leaves verified false.
		String[] authPkgs = pm.getPackagesForUid(uid);

		if (authPkgs != null) {

			for (int i = 0; i < authPkgs.length; i++) {
				verified = isPackageAuthorized(context, authPkgs[i], authKey);
				if (verified) {
					break;
				}
			}
		}
		return verified;

	}

	public static boolean isPackageAuthorized(Context context, String packageName, String authKey) {
		boolean verified = false;
		// A null key, package name or context skips the check and reports false.
		if ((authKey != null) && (packageName != null) && context!=null) {

			try {

							// The key is unwrapped in three steps: Base64-decode it, decrypt it
							// with the AuthKeyProvider key, then Base64-decode the decrypted text
							// again to get the expected hash bytes.
							byte[] decodedData = Base64.decode(authKey, Base64.NO_WRAP);

							byte[] decryptedData = JniSafeCalls.decryptData(decodedData,
                                                                                        AuthKeyProvider
                                                                                        .getKey());

						
							String decryptedKey = new String(decryptedData);
							decodedData = Base64.decode(decryptedKey, Base64.NO_WRAP);

							PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);

							// A match on any one of the package's signatures is enough.
							for (Signature signature : packageInfo.signatures) {
								byte[] hashedData = JniSafeCalls.hashData(signature.toByteArray());

								if (Arrays.equals(decodedData, hashedData)) {
									verified = true;
									break;
								}
							}

			} catch (Exception e) {

				// Any exception, such as an uninstalled package or malformed Base64, leaves
				// verified false.
				if (Log2.isLoggable(TAG, Log.DEBUG)) {
					Log2.debug(TAG, "doAuthentication...exeption happened ", e);
				}
			}

		}

		if (Log2.isLoggable(TAG, Log.DEBUG)) {
			Log2.debug(TAG, "packageName:" + packageName + ", authenticationKey:" + authKey
					+ ", verified:" + verified);
		}

		return verified;

	}

	private static final String TAG = "OOBEAuth";
}
