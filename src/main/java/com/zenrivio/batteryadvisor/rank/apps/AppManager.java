package com.zenrivio.batteryadvisor.rank.apps;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.process.RunningAppProcesses;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper methods for querying installed applications.
 *
 */
public class AppManager {
	private static final String LOG_TAG = "ApplicationManagement";
	
	/**
	 * Returns a list containing the package names of all packages installed on the system
	 * 
	 * @param context
	 * @return null if the package manager or the package list is unavailable, or the collected list.
	 */
	public static List<String> getInstalledPackageNames(Context context) {
		// If an exception is thrown while collecting, the names gathered so far are returned
		// rather than null.
		List<String> listOfPackageNames = new ArrayList<String>();
		
		try {
			PackageManager packageManager = context.getApplicationContext().getPackageManager();
			if (packageManager == null) {
				listOfPackageNames = null;
			} else {
				List<PackageInfo> allPackageInfos = packageManager.getInstalledPackages(0);
				if (allPackageInfos == null) {
					listOfPackageNames = null;
				} else {
					for (PackageInfo pInfo : allPackageInfos) {
						listOfPackageNames.add(pInfo.packageName);
					}
				}
			}
		} catch (Exception excep) {
		}

		return listOfPackageNames;
	}
	
	/**
	 * A uid of -1 or an empty package name counts as system/admin. The device-admin lookup runs
	 * only when the package is not a system app.
	 */
	public static boolean isSystemOrAdminApp(final Context context, final int uid, final String packageName) {
		if ((uid == -1) || TextUtils.isEmpty(packageName)) {
			return true;
		}
		
		boolean isSystemApp = false;
		boolean isDeviceAdmin = false;
		
		try {
			PackageManager packageManager = context.getPackageManager();
			if (packageManager != null) {
				ApplicationInfo appInfo = packageManager.getApplicationInfo(packageName, 0);
				isSystemApp = (appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
			}
		} catch (PackageManager.NameNotFoundException e) {
			Log2.warn(LOG_TAG, "isSystemApp()", e);
		}

		if (!isSystemApp) {
			isDeviceAdmin = isDeviceAdmin(context, packageName);
		}
		return isSystemApp || isDeviceAdmin;
	}
	
	/**
	 * Check whether the given package is whitelisted. If
	 * packageName is null or empty, return true. If packageName is
	 * a system or an active device admin app, return true
	 * 
	 * @param context
	 * @param packageName
	 * @return boolean, true is whitelisted
	 */
	public static boolean isSystemOrAdminApp(final Context context, final String packageName) {
		if (TextUtils.isEmpty(packageName)) {
			return true;
		}

		boolean isSystemApp = false;
		try {
			PackageManager packageManager = context.getPackageManager();
			if (packageManager != null) {
				ApplicationInfo appInfo = packageManager.getApplicationInfo(packageName, 0);
				isSystemApp = (appInfo.flags & (ApplicationInfo.FLAG_SYSTEM)) != 0;
			}
		} catch (PackageManager.NameNotFoundException exp) {
			Log2.debug(LOG_TAG, exp.toString());
		} catch (Exception exp) {
			// ignore, fall back to the device admin check
		}
		if (isSystemApp) {
			return true;
		}
		boolean isDeviceAdmin = isDeviceAdmin(context, packageName);
		if (isDeviceAdmin && Log2.isLoggable(LOG_TAG, Log.DEBUG)) {
			Log2.debug("adminActive", "packageName=" + packageName + " true");
		}
		return isDeviceAdmin;
	}
	
	/**
	 * packageName must be non-null because it is the receiver of equals(). A matching admin
	 * component must also pass isAdminActive to count.
	 */
	private static boolean isDeviceAdmin(Context context, String packageName) {
		DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
		if (devicePolicyManager == null) {
			return false;
		} else {
			List<ComponentName> admins = devicePolicyManager.getActiveAdmins();
			if (admins != null) {
				for (ComponentName admin : admins) {
					if (packageName.equals(admin.getPackageName())) {
						if (devicePolicyManager.isAdminActive(admin)) {
							return true;
						}
					}
				}
			}
			return false;
		}
	}
	
	/**
	 * return true if packageName belongs to one of the vendor's own apps,
	 * otherwise return false.
	 * 
	 * @param packageName
	 *            : input package name
	 * @return: true if packageName is one of the vendor's own packages, or return false.
	 */
	public static boolean isOwnApp(String packageName) {
		boolean isOwnApp = false;

		if (packageName != null) {
			// indexOf matches anywhere in the name, not only as a prefix, so "x.com.mcafee.y" also
			// counts. The other two names must match exactly.
			if (packageName.indexOf("com.zenrivio.") != -1) {
				isOwnApp = true;
			} else if (packageName.equals("com.quavevex.suite")) {
				isOwnApp = true;
			} else if (packageName.equals("com.truekey.android")) {
				isOwnApp = true;
			} else if (packageName.indexOf("com.elmetor.") != -1) {
				isOwnApp = true;
			}
		}

		return isOwnApp;
	}
	
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public static void showAppDetails(Context context, String packagename) {
	    try {
	        Intent intent = new Intent();
	        // Below API 9 the intent gets no action and no data. Any failure to start the activity
	        // is only logged.
	        if (Build.VERSION.SDK_INT >= 9) {
	            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
	            Uri uri = Uri.fromParts("package", packagename, null);
	            intent.setData(uri);
	        }
	        // NEW_TASK lets a non-Activity context, such as the application context, start the
	        // settings screen.
	        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        context.startActivity(intent);
	    } catch (Exception excep) {
	        Log2.debug(LOG_TAG, "showInstalledAppDetails", excep);
	    }
	}
	
	/**
	 * Returns true if the first package of a running process matches pkgName.
	 */
	public static boolean isAppRunning(Context context, String pkgName) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		if (am == null) {
			return false;
		} else {
			// The process list comes from RunningAppProcesses; the ActivityManager is fetched only
			// for the null check.
			List<ActivityManager.RunningAppProcessInfo> appProcList = RunningAppProcesses.getRunningAppProcesses(context);
			if (appProcList != null) {
				for (ActivityManager.RunningAppProcessInfo procInfo : appProcList) {
					// A null entry ends the scan with false, and processes after it are not
					// examined.
					if (procInfo == null) {
						return false;
					} else {
						String[] pkgList = procInfo.pkgList;
						// Only the first package of each process is compared.
						if (pkgName.equals(pkgList[0])) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * Returns the icon of the given package, or null if it is not installed.
	 */
	public static Drawable getAppIcon(Context context, String packageName) {
		PackageManager pm = context.getPackageManager();
		Drawable icon = null;
		try {
			icon = pm.getApplicationIcon(packageName);
		} catch (PackageManager.NameNotFoundException e) {
			Log2.warn(LOG_TAG, "getIconByPackagename()", e);
		}
		return icon;
	}
	
	/**
	 * Returns the label of the given package, or null if it is not installed.
	 */
	public static String getAppName(Context context, String packageName) {
		PackageManager pm = context.getPackageManager();
		String appName = null;
		try {
			// The label is looked up through the ApplicationInfo and converted to a String. An
			// uninstalled package yields null.
			appName = pm.getApplicationLabel(pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA)).toString();
		} catch (PackageManager.NameNotFoundException e) {
			Log2.warn(LOG_TAG, "getAppNameByPackagename()", e);
		}
		return appName;
	}
}
