/*
 * Holds process-wide static state that decides whether a foreground app may run under the current
 * mode. The current mode name lives in the "Credentials" preferences. isAllowed lazily fills
 * appCache with that mode's package names from ProfileRepository, and setCurrentMode saves a new
 * mode and rebuilds the cache. Profile edits made through savePackages or setProfile are written
 * to storage and announced on the modeChanged LiveData, but they do not rebuild appCache
 * themselves.
 */
package com.zenrivio.modes.apps;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.zenrivio.android.collect.TaskExecutor;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.license.ComponentRegistrar;
import com.zenrivio.modes.AppInfo;
import com.zenrivio.resources.ResourceIds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ModeCredentials {

	private static ArrayList<String> packageNames = null;

	public static String modeName = null;
	private static List<AppInfo> apps;

	public static long lastChangeTime = 0;

	// Set to true if we want to skip the next read of an app change attempt and also reset this to false
	public static boolean skipNextCheck = false;

	// While set, this app's own package is allowed even when it is not in the current profile
	public static boolean suppressed = false;

	private static String currModeName;
	private static String tempModeName;
	private static Map<String, Boolean> appCache;
	/**
	 * Emits true after a mode or profile change. Values are posted only while something observes
	 * it.
	 */
	private static final MutableLiveData<Boolean> modeChanged = new MutableLiveData<>();

	public static String getCurrentMode(Context context) {
		return loadCurrentMode(context);
	}

	public static List<AppInfo> getApps() {
		return apps;
	}

	public static void savePackages(ArrayList<String> packageList, Context context, String
					locModeName, String customProfileName,
			int protectedMode) {
		ProfileRepository.savePackages(packageList, context, locModeName,customProfileName,
				protectedMode);
		notifyModeChanged();
	}


	public static void setApps(List<AppInfo> apps) {
		ModeCredentials.apps = apps;
	}

	public static boolean setProfile(Context context, String profile, String customProfileName) {
		if (ProfileRepository.setProfile(context, profile, customProfileName)) {
			notifyModeChanged();
			return true;
		}
		return false;
	}


	public static boolean shouldPromptFor(String currentApp, Context context) {
		String currentMode = getCurrentMode(context);
		// Only a disallowed app consumes skipNextCheck. With the flag set, the first blocked app
		// returns false and clears the flag, and the next blocked app returns true. Allowed apps
		// leave the flag untouched.
		if (!isAllowed(currentMode, currentApp, context)) {
			if (skipNextCheck ) {
				skipNextCheck = false;
				return false;
			} else {
				return true;
			}
		} else {
			return false;
		}
	}

	/**
	 * Synchronized on the class, like rebuildAppCache, so a lookup cannot run while the map is
	 * being refilled.
	 */
	private static synchronized boolean isAllowed(String mode, String appPkg,
			Context context) {
		if(appCache == null) {
			// On the first check the cache is built from the mode passed in. Later checks keep
			// that map until rebuildAppCache runs again.
			rebuildAppCache(mode,context);
		}
		// Allowed: packages of the current profile, this app while suppressed, and the "android" package
		if(appCache.get(appPkg) != null) {
			return true;
		} else if(suppressed && appPkg.equalsIgnoreCase(context.getPackageName())) {
				return true;
		} else {
			return  "android".equals(appPkg);
		}
	}

	public static void suppressTemporarily() {
		suppressed = true;
		// Each call posts its own reset after 2000 ms, and earlier resets are not cancelled. Calls
		// at 0 ms and 1500 ms leave the flag cleared at 2000 ms.
		TaskExecutor.getHandler().postDelayed(new Runnable(){
			@Override
			public void run() {
				suppressed = false;
			}
		}, 2000);
	}

	public static void setCurrentMode(String mode,Context context) {
		saveCurrentMode(mode,context);
		rebuildAppCache(mode,context);
		notifyModeChanged();
	}

	public static boolean isModesAvailable(Context context) {
		ComponentRegistrar componentRegistrar = new ComponentRegistrar(context);
		// Modes count as available only when ComponentRegistrar reports the feature enabled, the
		// manufacturer check passes, and a non-blank mode name is stored.
		if(componentRegistrar.isFeatureEnabled(context.getString(ResourceIds.StringRes.feature_modes)) && !(Build.MANUFACTURER.equals("Amazon"))){
			String currentMode = getCurrentMode(context);
			return (currentMode != null && currentMode.trim().length() > 0);
		}
		return false;
	}

	public static LiveData<Boolean> getModeChanges(){
		return modeChanged;
	}

	private static String loadCurrentMode(Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences("Credentials", Context.MODE_PRIVATE);
		// An absent key yields the empty string, which isModesAvailable treats as no mode.
		currModeName = sharedPreferences.getString("currModeName","");
		return currModeName;
	}

	public static synchronized void rebuildAppCache(String mode,Context context) {
		Log2.debug("CredentialManager","Updating app profile cache");
		// A fresh map is built each time, so packages removed from the profile stop being allowed.
		appCache = new HashMap<>();
		final  ArrayList<String> loadedPackageNames = loadProfilePackages(context, mode);
		for(String pkg:loadedPackageNames)
		{
			appCache.put(pkg,true);
		}
		Log2.debug("CredentialManager","App Profile Cache updated.");
	}

	private static void notifyModeChanged() {
		// postValue hands the value to the main thread. Several posts made before delivery reach
		// observers as one.
		if (modeChanged.hasObservers()) {
			modeChanged.postValue(true);
		}
	}

	public static ArrayList<String> loadProfilePackages(Context context, String
					locModeName) {
		packageNames = ProfileRepository.getPackageNames(context, locModeName);
		return packageNames;
	}

	public static void setTempMode(String mode, Context context) {
		saveTempMode(mode,context);
	}

	private static void saveCurrentMode(String mode, Context context){
		currModeName = mode;
		SharedPreferences sharedPreferences = context.getSharedPreferences("Credentials", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString("currModeName",currModeName);
		// commit writes synchronously, so the mode is persisted before setCurrentMode rebuilds the
		// cache.
		editor.commit();
	}

	private static void saveTempMode(String mode,Context context) {
		tempModeName = mode;
		SharedPreferences sharedPreferences = context.getSharedPreferences("Credentials", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString("tempModeName",tempModeName);
		editor.commit();
	}
}
