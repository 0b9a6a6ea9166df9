package com.zenrivio.dsf.threat.quarantine;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;

import com.zenrivio.dsf.common.ContentType;
import com.zenrivio.dsf.scan.core.Threat;

/**
 * This class provides generic helper methods for applications.
 */
public class AppUtils {
	
	/**
	 * Returns whether we have the needed permission to manage Component, i.e. 
	 * enable/disable Components.
	 * @param context Application Context
	 * @return true if granted, false otherwise.
	 */
	public static boolean hasChangeComponentPermission(final Context context) {
		// Checked against this process's own pid and uid, so it reports this app's grant.
		return context.checkPermission(
                "android.permission.CHANGE_COMPONENT_ENABLED_STATE",
                android.os.Process.myPid(), android.os.Process.myUid()) == PackageManager.PERMISSION_GRANTED;
	}
	
	/**
	 * Utility function to check if the threat is for preinstalled app(supported only for App Threat)
	 * @param context The Context
	 * @param oThreat The threat object
	 * @return true, if threat is for preinstalled app. false otherwise.
	 */
	public static boolean isPreinstalledAppThreat(final Context context, final Threat oThreat) {
		final boolean result = false;
		// Only app threats are checked; a null threat or any other content type gives false.
		if (null != oThreat && oThreat.getContentType().equals(ContentType.APP.getTypeString())) {
			return isPreinstalledApp(context, oThreat.getContentId());
		}
		return result;
	}

	/**
	 * Utility function to check if the packagename is for preinstalled app
	 * @param context The Context
	 * @param packageName The packagename
	 * @return true, if app is preinstalled. false otherwise.
	 */
	public static boolean isPreinstalledApp(final Context context, final String packageName) {
		boolean result = false;
		if (!TextUtils.isEmpty(packageName)) {
			try {
				// Preinstalled means the system flag is set and the updated-system flag is not. An
				// updated system app and an unknown package both give false.
				final ApplicationInfo ai = context.getPackageManager().getApplicationInfo(packageName, 0);
				if (null == ai) {
					return result;
				}
				// If both updated system app flag and system app flag are set, then disable/enable is not supported.
				if (((ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0)
						&& ((ai.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0)) {
					// system app, we do not have capability to re-enable it.
					result = true;
				}
			} catch (final Exception e) {
				// Do nothing, let us return the default value.
			}
		}
		return result;
	}

    /**
     * Open application settings page.
     *
     * @param context The Context
     * @param packageName the package name of the application.
     * @return true, if the info page could be opened.
     */
    public static boolean openAppDetails(final Context context, final String packageName, final boolean isLauncher) {
		// A null or empty name returns false without starting anything.
		if(TextUtils.isEmpty(packageName))
			return false;
		try {

			if(!TextUtils.isEmpty(packageName)) {
				Intent intent=new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				if(isLauncher){
					// For launcher use the settings page starts in a cleared task.
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
				}

				// The "package:" URI selects this app's details page.
				Uri uri = Uri.parse("package:" + packageName);
				intent.setData(uri);
				context.startActivity(intent);
				return true;
			}
		} catch (ActivityNotFoundException e) {
			// do nothing, now we will try with old approach.
		}
		// Old approach
		final Intent appSettingsIntent = new Intent(
				Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
		
		// Fallback when the details screen is missing: the general app list. This path returns
		// true even if its own launch fails.
		appSettingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			
		try {
			context.startActivity(appSettingsIntent);
		} catch (final Exception e) {
			//ignore
		}
       return true;
   }

    /**
     * Open application settings page.
     * 
	 * @param context The Context
     * @param packageName the package name of the application.
     */
    public static void openAppSettings(final Context context, final String packageName) {
		openAppDetails(context, packageName, false);
    }
    
    /**
	 * Checks if a threat related app is enabled or not. Returns true for a
	 * null threat and false for a non app threat.
	 *
	 * @param context
	 *            The Context
	 * @param oThreat
	 *            The threat
	 * @return true if the app is enabled, false otherwise.
	 */
	public static boolean isThreatAppEnabled(final Context context, final Threat oThreat) {
		// A null threat gives true and a non-app threat gives false. An app threat with an empty
		// package id stays true.
		boolean result = true;
		if (null != oThreat) {
			if (!ContentType.APP.getTypeString().equals(oThreat.getContentType())) {
				result = false;
			}
			else {
				final String packageName = oThreat.getContentId();
				if(!TextUtils.isEmpty(packageName)) {
					try {
						final int state = context.getPackageManager().getApplicationEnabledSetting(packageName);
						// DEFAULT counts as enabled because the app then uses its manifest state.
						result = (PackageManager.COMPONENT_ENABLED_STATE_DEFAULT == state) ||
								(PackageManager.COMPONENT_ENABLED_STATE_ENABLED == state);
					} catch (final Exception e) {
						// treat a failed lookup, e.g. an unknown package, as enabled
						result = true;
					}
				}

			}
		}
		return result;
	}
    
    /**
	 * Utility to check if the app is disabled or not
	 *
	 * @param context
	 *            The Context
	 * @param packageName
	 *            pacakagename of the app
	 * @return true if app is disabled, false otherwise.
	 */
	public static boolean isAppDisabled(final Context context, final String packageName) {
		// Throws for a package that is not installed; callers catch this. All three disabled
		// states count as disabled.
		final int state = context.getPackageManager().getApplicationEnabledSetting(packageName);
		boolean result = (PackageManager.COMPONENT_ENABLED_STATE_DISABLED == state) ||
				(PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED == state) ||
    		(PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER == state);
		return result;
	}
    
    /**
	 * For the package name we will get the Package information
	 *
	 * @param context The context
	 * @param packageName The packagename
	 * @return <code>PackageInfo</code> for the package name if found, otherwise null
	 */
	public static PackageInfo getPackageInfo(final Context context, final String packageName) {
		// Returns null for an unknown package or any other failure.
		PackageInfo pInfo = null;
		final PackageManager pm = context.getPackageManager();
		try {
			pInfo = pm.getPackageInfo(packageName, 0);
		} catch (final PackageManager.NameNotFoundException e2) {
			//Probably the App is uninstalled
		} catch (final Exception e) {
		}
		//will return null in error case
		return pInfo;
	}
}
