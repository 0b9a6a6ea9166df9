/*
 * Hosts two tabs, one for locked apps and one for all apps, and picks or switches the current tab
 * by how many launcher apps are locked. initTabs defines the tabs, and initDefaultTab opens the
 * locked tab when any app is locked and the other tab otherwise. A lock-store change posts
 * onAppCountChanged to the UI thread, which compares the new count with lockedAppCount. Screen
 * events go out for the initial tab and whenever the user moves to a different tab.
 */
package com.zenrivio.applock.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.widget.TabHost;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.applock.AppLockDataSet;
import com.zenrivio.applock.watch.AppLockStore;
import com.zenrivio.fragment.toolkit.TabFragment;
import com.zenrivio.resources.ResourceIds;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManager2;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.utils.ChangeObserver;

import java.util.List;

public class AppLockMainTabs extends TabFragment implements
		TabHost.OnTabChangeListener, ChangeObserver {

	/**
	 * Holds the last locked count seen; 0 means no locked apps, and leaving 0 is what triggers a
	 * tab switch.
	 */
	int lockedAppCount;

	private void onAppCountChanged() {
		if (getActivity() == null)
			return;

		int count = countLockedApps();
		// Switches only on the step from zero to some locked apps. Going from 0 to 2 moves to
		// tabs[1], while 2 to 3 or 2 to 0 only stores the new count.
		if (0 != count && 0 == lockedAppCount) {
			lockedAppCount = count;
			currentTabTag = tabs[1].tag;
			tabHost.setCurrentTabByTag(currentTabTag);
		} 
		
		lockedAppCount = count;
	}
	
	private void reportLockedScreen(Context context)
	{
		// getActivity() is dereferenced, so this must run while the fragment is attached; the
		// event is dropped when the report manager is unavailable.
		ReportManager2 reportManager = new ReportManagerDelegate(getActivity().getApplicationContext());
		if(reportManager.isAvailable2())
		{
			Report report = ReportBuilder.create ("screen");
			report.putField ("screen", "Privacy - Lock Apps - Locked");
			report.putField ("feature", "Privacy");
			report.putField ("userInitiated", "true");
			
			reportManager.report2(report);
			Log2.debug ("REPORT", "reportScreenLockAppsLockedAppsReport");
		}
	}
	
	private void reportUnlockedScreen(Context context)
	{
		ReportManager2 reportManager = new ReportManagerDelegate(getActivity().getApplicationContext());
		if(reportManager.isAvailable2())
		{
			Report report = ReportBuilder.create ("screen");
			report.putField ("screen", "Privacy - Lock Apps - Unlocked");
			report.putField ("feature", "Privacy");
			report.putField ("userInitiated", "true");
			
			reportManager.report2(report);
			Log2.debug ("REPORT", "reportScreenLockAppsUnLockedAppsReport");
		}
	}

	/**
	 * Counts launcher activities rather than packages, so a locked package with two launcher
	 * activities adds 2. Returns 0 when detached or when the query throws.
	 */
	public int countLockedApps() {
		int count = 0;
		Activity context = this.getActivity();
		if (context != null) {
			AppLockStore lockStore = AppLockDataSet.getInstance(context);
			Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
			mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			List<ResolveInfo> apps;
			try {
				final PackageManager pm = context.getPackageManager();
				apps = pm.queryIntentActivities(mainIntent, 0);
				if (null != apps) {
					for (ResolveInfo ri : apps) {
						if (lockStore.isLocked(ri.activityInfo.packageName))
							count++;
					}
				}
			} catch (Throwable th) {
				Log2.warn("AppLockMainTabs", "loadAllData()", th);
			}
		}
		return count;
	}
	
	@Override
	public void onChanged() {
		refreshTabs();
	}

	@Override
	protected void onInitializeAttributes(Context context) {
		super.onInitializeAttributes(context);
		layoutResId = ResourceIds.LayoutRes.applock_fragment_tabs;
	}

	@Override
	protected void initDefaultTab(Context context) {
		super.initDefaultTab(context);
		int index = 0;
		lockedAppCount = countLockedApps();
		// Any locked app selects tab 0, the locked tab; no locked apps selects tab 1.
		if (lockedAppCount > 0)
			index = 0;
		else
			index = 1;
		currentTabTag = tabs[index].tag;
		// These tags must match the ones defined in initTabs.
		if ("LockedAppsTab".equals(currentTabTag)) {
			reportLockedScreen(getContext());
		}
		else if ("UnLockedAppsTab".equals(currentTabTag)) {
			reportUnlockedScreen(getContext());
		}
	}

	@Override
	protected void initTabs() {
		super.initTabs();
		// Index 0 is the locked tab and index 1 the all-apps tab; other methods pick tabs by these
		// indexes and tags.
		tabs = new TabFragment.TabInfo[] {
				new TabFragment.TabInfo(0, "LockedAppsTab", ResourceIds.StringRes.applock_tab_locked,
						ResourceIds.IdRes.tab_locked_apps),
				new TabFragment.TabInfo(1, "UnLockedAppsTab", ResourceIds.StringRes.applock_tab_all,
						ResourceIds.IdRes.tab_unlocked_apps) };
	}

	protected void refreshTabs() {
		Activity context = getActivity();
		if (context != null)
			context.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					onAppCountChanged();
				}
			});
	}

	/** Callback when a different tab is selected by user */
	@Override
	public void onTabChanged(String s) {
		// Captured before super updates currentTabTag, so a screen event is sent only on a real
		// change.
		String oldTab = currentTabTag;
		super.onTabChanged(s);
		if (!oldTab.equals(currentTabTag)){
			if ("LockedAppsTab".equals(currentTabTag)) {
				reportLockedScreen(getContext());
			}
			else if ("UnLockedAppsTab".equals(currentTabTag)) {
				reportUnlockedScreen(getContext());
			}
		}
	}
}
