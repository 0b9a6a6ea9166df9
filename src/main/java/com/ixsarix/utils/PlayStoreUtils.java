/*
 * Checks whether the Google Play Store app is installed, looking up its current package name and
 * then its old one, and whether Google Play services are usable.
 */
package com.ixsarix.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.zenrivio.android.diagnostics.Log2;

public final class PlayStoreUtils {

	/**
	 * A failed lookup of the current name is logged and followed by the old-name check.
	 */
	public static boolean isGooglePlayStoreInstalled(Context context) {
		final PackageManager packageManager = context.getPackageManager();
		try {
			final PackageInfo packageInfo = packageManager.getPackageInfo("com.android.vending", 1);
			if (Log2.isLoggable("MarketUtils", Log.DEBUG)) {
				Log2.debug("MarketUtils", "GooglePlayStorePackageNameNew Label ["+ packageInfo.applicationInfo.loadLabel(packageManager) + "]");
			}
			return true;
		} catch(PackageManager.NameNotFoundException ne) {
			Log2.error("MarketUtils", "GooglePlayStorePackageNameNew not found");
		} catch(Exception ex) {
			Log2.error("MarketUtils", "GooglePlayStorePackageNameNew exception");
		} catch(Throwable th) {
			// For a Throwable that is not an Exception, the old-name check still runs, but its
			// result is dropped and the Throwable is rethrown to the caller.
			isOldGooglePlayStoreInstalled(packageManager);
			throw th;
		}
		return isOldGooglePlayStoreInstalled(packageManager);
	}

	// Looks for the store under its old package name
	private static boolean isOldGooglePlayStoreInstalled(PackageManager packageManager) {
		try {
			final PackageInfo packageInfo = packageManager.getPackageInfo("com.google.market", 1);
			if (Log2.isLoggable("MarketUtils", Log.DEBUG)) {
				Log2.debug("MarketUtils", "GooglePlayStorePackageNameOld Label ["+ packageInfo.applicationInfo.loadLabel(packageManager) + "]");
			}
			return true;
		} catch(PackageManager.NameNotFoundException ne) {
			Log2.error("MarketUtils", "GooglePlayStorePackageNameOld not found");
		} catch(Throwable th) {
			Log2.error("MarketUtils", "GooglePlayStorePackageNameOld exception");
		}
		return false;
	}

	/**
	 * Returns true only for ConnectionResult.SUCCESS; any other status, such as missing or
	 * outdated services, returns false.
	 */
	public static boolean isGooglePlayServicesAvailable(Context context) {
		int errorCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
		return (errorCode == ConnectionResult.SUCCESS);
	}
	
}
