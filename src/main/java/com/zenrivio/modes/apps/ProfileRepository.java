/*
 * Reads and writes mode profiles through AppProDataParser. One profile's package names come from a
 * cursor, saving a profile replaces its rows, and the instance methods list every profile as
 * ProfileInfo objects. The constructor sets a static context that the instance loaders and the
 * non-empty branch of savePackages read. A ProfileRepository must therefore be constructed before
 * those run.
 */
package com.zenrivio.modes.apps;

import android.content.Context;
import android.database.Cursor;

import com.zenrivio.modes.AppInfo;
import com.zenrivio.modes.ProfileInfo;
import com.zenrivio.modes.appdata.AppProDataParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProfileRepository {
	static Context context;
	private static List<AppInfo> launcherApps;
	private static ArrayList<ProfileInfo> profiles = new ArrayList<ProfileInfo>();

	public ProfileRepository(Context context){
		this.context = context;
	}

	public static ArrayList<String> getPackageNames(Context context, String locModeName) {
		Cursor cursor_data;
		ArrayList<String> arrayList = new ArrayList<String>();
		cursor_data = AppProDataParser.retrieveAppData(context, locModeName);

		// A null cursor gives an empty list rather than null.
		if (cursor_data != null) {
			try {
				while (cursor_data.moveToNext()) {
					arrayList.add(cursor_data
							.getString(cursor_data
									.getColumnIndex("packagename")));
				}

			} finally {
				cursor_data.close();
			}
		}
		return arrayList;
	}

	public static void savePackages(ArrayList<String> loadedPackageNames, Context context,
									String locModeName, String customProfileName, int protectedMode) {
		// Saved rows take their names from the launcher app list held by ModeCredentials. If that
		// list was never set, nothing is deleted or written.
		launcherApps = ModeCredentials.getApps();
		if(launcherApps != null) {
			List<AppInfo> dbAppFeaturesList = new ArrayList<AppInfo>();
			AppProDataParser.deleteProfile(context, locModeName);
			String blankAppName = "";
			// An empty selection still stores one row with a blank package and name, which
			// hasNoPackages later reads as empty.
			if(loadedPackageNames.size() == 0) {
				AppProDataParser.insertAppData(context, locModeName, "", blankAppName, 0, 0, customProfileName, protectedMode);
			} else {
				for (int i = 0; i < launcherApps.size(); i++) {
					// Only packages present in the launcher list are saved, matched ignoring case.
					// A launcher app listed twice, or one with two launcher activities, gives
					// duplicate rows.
					for (int pkg = 0; pkg < loadedPackageNames.size(); pkg++) {
						if (launcherApps.get(i).getPackageName().equalsIgnoreCase(loadedPackageNames.get(pkg))) {
							AppInfo AppInfo = new AppInfo(null, launcherApps.get(i).getAppName(), false, launcherApps.get(i).getPackageName(), "");
							dbAppFeaturesList.add(AppInfo);
						}
					}
				}
				AppProDataParser.insertProfileData(ProfileRepository.context, locModeName, dbAppFeaturesList, customProfileName, protectedMode);
			}
		}
	}

	public static boolean setProfile(Context context, String profile , String CustomProfileName){
		return AppProDataParser.updateModeName(context, profile, CustomProfileName);
	}

	public static boolean hasNoPackages(Context context, String locModeName) {
		ArrayList<String> tempPackageNames = ProfileRepository.getPackageNames(context,
				locModeName);
		for (int i = 0; i < tempPackageNames.size(); i++) {
			// Null or whitespace-only names, such as the blank placeholder row, do not count as
			// packages.
			if (tempPackageNames.get(i) != null && tempPackageNames.get(i).trim().length() > 0) {
				return false;
			}
		}
		return true;
	}

	public ArrayList<ProfileInfo> loadProfiles() {
		Cursor cursor_data;
		cursor_data = AppProDataParser.retrieveModeData(context);
		// Refills the shared static list and returns that same object, so a list returned by an
		// earlier call changes too.
		profiles.clear();
		if (cursor_data != null) {
			try {
				while (cursor_data.moveToNext()) {
					ProfileInfo profileInfo = new ProfileInfo(
							cursor_data.getString(cursor_data.getColumnIndex("profilename")),
							cursor_data.getString(cursor_data.getColumnIndex("customprofilename")),
							cursor_data.getInt(cursor_data.getColumnIndex("modestatus"))
					);
					profiles.add(profileInfo);
				}
			} finally {
				cursor_data.close();
			}
		}
		return profiles;
	}

	public Map<String, ProfileInfo> loadProfileMap() {
		Cursor cursor_data;
		cursor_data = AppProDataParser.retrieveModeData(context);
		Map<String, ProfileInfo> output = new HashMap<>();
		if (cursor_data != null) {
			try {
				while (cursor_data.moveToNext()) {

					String profileName = cursor_data.getString(cursor_data.getColumnIndex("profilename"));
					ProfileInfo profileInfo = new ProfileInfo(
							profileName,
							cursor_data.getString(cursor_data.getColumnIndex("customprofilename")),
							cursor_data.getInt(cursor_data.getColumnIndex("modestatus"))

					);
					// Rows sharing a profile name overwrite one another, so the last row read
					// wins.
					output.put(profileName, profileInfo);
				}
			} finally {
				cursor_data.close();
			}
		}
		return output;
	}
}
