/*
 * Queries the package manager for every activity that answers the launcher's main intent and sorts
 * those activities by their displayed label. It turns them into AppInfo rows, each marked selected
 * or not against a list of package names. getLauncherActivities stores the PackageManager in a
 * field that getAppInfos later uses to load labels, so it must run first. The class also reads a
 * text asset into a string and switches this app's alias home activity component on or off.
 */
package com.zenrivio.modes.apps;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.modes.AppInfo;
import com.zenrivio.utils.AppInfoUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class LauncherApps {
	/**
	 * Orders activities alphabetically by visible label using a locale-aware Collator. When no
	 * label loads, it falls back to the package name. Labels are loaded again on every comparison.
	 */
	public static class LabelComparator implements Comparator<ResolveInfo> {

		public LabelComparator(final PackageManager pm) {
			packageManager = pm;
		}

		@Override
		public int compare(ResolveInfo o1, ResolveInfo o2) {
			return compareLabels(o1, o2);
		}

		/**
		 * Uses the Collator for the default locale, so the order follows the device language
		 * rather than raw character codes.
		 */
		private final Collator collator = Collator.getInstance();
		private PackageManager packageManager;

		public final int compareLabels(final ResolveInfo o1, final ResolveInfo o2) {

			CharSequence label1 = o1.activityInfo.loadLabel(packageManager);
			if (label1 == null)
				label1 = o1.activityInfo.packageName;

			CharSequence label2 = o2.activityInfo.loadLabel(packageManager);
			if (label2 == null)
				label2 = o2.activityInfo.packageName;

			return (collator).compare(label1.toString(), label2.toString());
		}
	}

	Context context;
	private PackageManager packageManager;

	public LauncherApps(Context context) {
		this.context = context;
	}

	/**
	 * Reads a text asset. The third argument is not used.
	 *
	 * @param fileName asset path
	 * @param bufferSize read buffer size, 1024 when not positive
	 * @param createFileWithWriteMode ignored
	 * @return the asset's content, or null if it could not be read
	 */
	public String readAsset(final String fileName, final int bufferSize,
			final boolean createFileWithWriteMode) {
		String _result = null;
		AssetManager assetManager;
		InputStreamReader inputStream = null;
		StringBuilder inputBuffer = new StringBuilder();
		assetManager = context.getAssets();
		try {
			// The reader decodes the asset with the platform default charset.
			inputStream = new InputStreamReader(assetManager.open(fileName));

			// A zero or negative size falls back to 1024. For example, a bufferSize of -5 reads
			// the asset in 1024-char chunks.
			final int _bufferSize = bufferSize <= 0 ? 1024 : bufferSize;
			final char[] _inputBuffer = new char[_bufferSize];

			int _bufferByteRead = 0;

			// read returns -1 at the end of the stream. The buffer holds at least one char, so a
			// positive count is the only case that appends.
			while ((_bufferByteRead = inputStream.read(_inputBuffer)) > 0) {
				inputBuffer.append(_inputBuffer, 0, _bufferByteRead);
			}

			return inputBuffer.toString();
		} catch (final FileNotFoundException fnfe) {

			// FileNotFoundException is caught before IOException because it is a subclass. Listing
			// it after IOException would not compile.
			if (Log2.isLoggable("AccessManager", Log.WARN))
				Log2.warn("AccessManager", "IOFileOperations: "
						+ "ReadFromSDCardFile: FileNotFound: " + fnfe.toString());

		} catch (final IOException ioe) {
			if (Log2.isLoggable("AccessManager", Log.WARN))
				Log2.warn("AccessManager",
						"IOFileOperations: " + "ReadFromSDCardFile: IOException caught: "
								+ ioe.toString());
		} catch (final Exception e) {
			if (Log2.isLoggable("AccessManager", Log.WARN))
				Log2.warn("AccessManager", "IOFileOperations: "
						+ "ReadFromSDCardFile: ERROR: " + e.toString());
		} finally {
			// Close failures are swallowed so they cannot replace the returned content or the
			// logged error.
			try {
				if (inputStream != null)
					inputStream.close();

			} catch (final Exception e) {

			}
		}
		// Only a caught exception leads here, so the caller gets null.
		return _result;
	}

	public List<ResolveInfo> getLauncherActivities() {

		packageManager = context.getPackageManager();
		LabelComparator labelComparator = new LabelComparator(packageManager);

		// ACTION_MAIN with CATEGORY_LAUNCHER matches the activities a launcher lists. An app with
		// several such activities yields several entries.
		final Intent intent = new Intent(Intent.ACTION_MAIN, null);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		List<ResolveInfo> array = packageManager.queryIntentActivities(intent, 0);
		// Sorts the returned list in place by label.
		Collections.sort(array, labelComparator);
		return array;
	}

	/**
	 * Skips this app's own package, compared ignoring case. With a null or empty pkgList every app
	 * is marked selected. Otherwise an app is marked only when some non-null entry equals its
	 * package name.
	 */
	public List<AppInfo> getAppInfos(List<ResolveInfo> array, ArrayList<String> pkgList) {
		List<AppInfo> pkgInfo = new ArrayList<AppInfo>();
		for (int i = 0; i < array.size(); ++i) {
			ActivityInfo activity = array.get(i).activityInfo;
			// The own package is skipped ignoring case, but pkgList entries below must match case
			// exactly. With pkgList ["com.a"], package com.a is selected while COM.A is not.
			if (!activity.packageName.equalsIgnoreCase(context.getPackageName())) {
				if(pkgList == null || pkgList.size()<=0) {
					Drawable iconImg = AppInfoUtils.getAppIcon(context,activity.packageName);
					AppInfo appInfo = new AppInfo(iconImg, activity.loadLabel(packageManager).toString(), true ,activity.packageName,activity.name);
					pkgInfo.add(appInfo);
				} else {
					boolean found = false;
					// A linear scan that stops at the first match. Null entries are skipped so
					// they cannot throw.
					for(int pkg = 0;pkg < pkgList.size() ;pkg++) {
						if(pkgList.get(pkg) != null) {
							if(pkgList.get(pkg).equals(activity.packageName)) {
								found = true;
								break;
							}
						}
					}
					Drawable iconImg = AppInfoUtils.getAppIcon(context,activity.packageName);
					AppInfo appInfo = new AppInfo(iconImg, activity.loadLabel(packageManager).toString(), found ,activity.packageName,activity.name);
					pkgInfo.add(appInfo);
				}
			}
		}
		return pkgInfo;
	}

	public void hideLauncherAlias() {
		final PackageManager packageManager = context.getPackageManager();
		// The alias component is named by appending ".AliasForHomeActivity" to this app's package
		// name.
		final ComponentName aliasHomeActivity = new ComponentName(
				context.getPackageName(),
				context.getPackageName() + ".AliasForHomeActivity");
		// DONT_KILL_APP keeps the app's process running while the component state changes.
		packageManager.setComponentEnabledSetting(aliasHomeActivity,
				PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
	}

	public void showLauncherAlias() {
		final PackageManager packageManager = context.getPackageManager();
		final ComponentName aliasHomeActivity = new ComponentName(
				context.getPackageName(),
				context.getPackageName() + ".AliasForHomeActivity");
		// Switches the same component as hideLauncherAlias back to enabled.
		packageManager.setComponentEnabledSetting(aliasHomeActivity,
				PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);

	}
}
