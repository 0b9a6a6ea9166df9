/*
 * Lists only the launcher apps whose packages are locked, and hands the selected packages to the
 * lock store when the action button is pressed. loadEntries builds and sorts the entries, while
 * performAction passes the selection to setLockedPackages on a background task and then shows a
 * toast with the count.
 */
package com.zenrivio.applock.app;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import com.zenrivio.android.collect.TaskExecutor;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.resources.ResourceIds;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * This fragment is used to present all locked apps in a LISTVIEW
 * User will be able to unlock the locked apps too.
 */
public class AppLockLockedAppsFragment extends AppLockBaseListFragment {
	@Override
	public void performAction() {
		// Scope 1 collects only the selected packages; with none selected, nothing is submitted.
		final String[] selectedPackages = listAdapter.getPackageNames(1);
		if (selectedPackages.length > 0)
			TaskExecutor.submit(new Runnable() {
				@Override
				public void run() {
					// Runs on the executor thread. showToast posts the message back to the UI
					// thread, and the toast is skipped if the fragment no longer has an activity.
					lockStore.setLockedPackages(selectedPackages);
					Activity activity = getActivity();
					if (activity != null){
						// A single package uses the singular message; otherwise the count is
						// passed in, so 3 selected gives the plural text with 3.
						String str = selectedPackages.length == 1 ?
								activity.getString(ResourceIds.StringRes.applock_toast_1app_unlocked)
								: activity.getString(ResourceIds.StringRes.applock_toast_napp_unlocked,
										selectedPackages.length);
						showToast(activity, str);
					}
				}
			});
	}
	
	@Override 
	protected List<AppEntry> loadEntries() {
		List<AppEntry> entries = new LinkedList<AppEntry>();
		Activity context = this.getActivity();
		if (context != null) {
			Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
			mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);		
			List<ResolveInfo> apps;
			try {
				final PackageManager pm = context.getPackageManager();
				apps = pm.queryIntentActivities(mainIntent, 0);
				if (null != apps) {
					for (ResolveInfo ri : apps) {
						// Adds one entry per launcher activity, so a package with two launcher
						// activities gives two entries.
						if (lockStore.isLocked(ri.activityInfo.packageName))
							entries.add(new AppEntry(context.getApplicationContext(), pm, ri,
									false));
					}
				}
				Collections.sort(entries, new AppNameComparator());
			}
			catch(Throwable th){
				Log2.warn("AppLockLockedAppsFragment", "loadAllData()", th);
			}
			// Groups are assigned even if the query or sort failed, over whatever entries were
			// collected.
			AppEntry.assignGroups(entries);
		}
		return entries;
	}
	
	@Override
	public void onActivityCreated(Bundle icicle) {
		super.onActivityCreated(icicle);
		// Runs after super, so the action button and the empty view already exist.
		setActionButtonText(ResourceIds.StringRes.applock_btn_unlock_selected);
		setEmptyText(ResourceIds.StringRes.applock_locked_app_list_empty);
	}
}
